/*
 * Holds the Baidu push provider write permission string.
 */
package com.tc.cm;

/**
 * Manifest变量
 */
public final class Manifest {
	/** 百度推送权限 */
	public static final class permission {
		public static final String cm = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.tc.cm.bj";
	};
}
