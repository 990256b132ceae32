// Stand-in for the Baidu Map SDK: a marker on the map (the stand-in map draws none).
package com.baidu.mapapi.map;

public class Marker {
}
