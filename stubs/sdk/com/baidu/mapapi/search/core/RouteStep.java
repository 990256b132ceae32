// Stand-in for the Baidu search SDK: one leg of a route line.
package com.baidu.mapapi.search.core;

public class RouteStep {
	private final RouteNode entrance, exit;

	protected RouteStep(RouteNode entrance, RouteNode exit) {
		this.entrance = entrance;
		this.exit = exit;
	}

	public RouteNode getEntrance() {
		return entrance;
	}

	public RouteNode getExit() {
		return exit;
	}
}
