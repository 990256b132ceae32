// Stand-in for the Baidu search SDK: the places a POI search found, here always "not found".
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {
	PoiResult() {
		super(ERRORNO.RESULT_NOT_FOUND);
	}

	public List<PoiInfo> getAllPoi() {
		return null;
	}
}
