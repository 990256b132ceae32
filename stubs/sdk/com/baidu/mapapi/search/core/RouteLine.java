// Stand-in for the Baidu search SDK: a route line, its legs in order (the stand-in's lines have
// none).
package com.baidu.mapapi.search.core;

import java.util.List;

public class RouteLine<T extends RouteStep> {
	private List<T> steps;

	public List<T> getAllStep() {
		return steps;
	}
}
