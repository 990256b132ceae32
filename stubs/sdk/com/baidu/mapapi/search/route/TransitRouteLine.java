// Stand-in for the Baidu search SDK: a transit route line, its legs by foot, bus or train.
// Transit search finds nothing here, so none is made.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;
import com.baidu.mapapi.search.core.VehicleInfo;

public class TransitRouteLine extends RouteLine<TransitRouteLine.TransitStep> {
	public static class TransitStep extends RouteStep {
		private VehicleInfo vehicleInfo;

		public VehicleInfo getVehicleInfo() {
			return vehicleInfo;
		}
	}
}
