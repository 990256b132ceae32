// Stand-in for the Baidu search SDK: one leg of a route line.
package com.baidu.mapapi.search.core;

public class RouteStep {
	private RouteNode exit;

	public RouteNode getExit() {
		return exit;
	}
}
