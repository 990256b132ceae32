// Stand-in for the Baidu search SDK: the answer of a transit route search, here always
// "not found".
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class TransitRouteResult extends SearchResult {
	TransitRouteResult() {
		super(ERRORNO.RESULT_NOT_FOUND);
	}

	public List<TransitRouteLine> getRouteLines() {
		return null;
	}
}
