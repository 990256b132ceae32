/*
 * Enumerates three outcome states, Success, Cancel and Failed, for callers to report a result.
 */
package com.tc.pay;

public enum TCPayStatus {
	Success,
	Cancel,
	Failed,
}
