// Stand-in for the Baidu Map SDK: the projection of a loaded map.
package com.baidu.mapapi.map;

public class Projection {
	Projection() {
	}
}
