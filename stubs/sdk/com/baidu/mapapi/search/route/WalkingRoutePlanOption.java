// Stand-in for the Baidu search SDK: what a walking route search asks for.
package com.baidu.mapapi.search.route;

public class WalkingRoutePlanOption {
	public WalkingRoutePlanOption from(PlanNode from) {
		return this;
	}

	public WalkingRoutePlanOption to(PlanNode to) {
		return this;
	}
}
