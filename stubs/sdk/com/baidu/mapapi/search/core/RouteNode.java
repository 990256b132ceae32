// Stand-in for the Baidu search SDK: a named point on a route.
package com.baidu.mapapi.search.core;

public class RouteNode {
	private String title;

	public String getTitle() {
		return title;
	}
}
