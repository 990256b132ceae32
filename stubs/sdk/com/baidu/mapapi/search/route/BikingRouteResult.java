// Stand-in for the Baidu search SDK: a route search answer this app never asks for.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class BikingRouteResult extends SearchResult {
	BikingRouteResult() {
		super(ERRORNO.RESULT_NOT_FOUND);
	}
}
