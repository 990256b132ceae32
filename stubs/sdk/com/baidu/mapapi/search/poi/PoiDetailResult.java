// Stand-in for the Baidu search SDK: a POI search answer this app never asks for.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
	PoiDetailResult() {
		super(ERRORNO.RESULT_NOT_FOUND);
	}
}
