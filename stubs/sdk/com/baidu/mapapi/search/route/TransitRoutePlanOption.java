// Stand-in for the Baidu search SDK: what a transit route search asks for.
package com.baidu.mapapi.search.route;

public class TransitRoutePlanOption {
	public enum TransitPolicy { EBUS_NO_SUBWAY }

	PlanNode from, to;
	String city;
	TransitPolicy policy;

	public TransitRoutePlanOption from(PlanNode from) {
		this.from = from;
		return this;
	}

	public TransitRoutePlanOption to(PlanNode to) {
		this.to = to;
		return this;
	}

	public TransitRoutePlanOption city(String city) {
		this.city = city;
		return this;
	}

	public TransitRoutePlanOption policy(TransitPolicy policy) {
		this.policy = policy;
		return this;
	}
}
