/*
 * Groups a list of TCWeiboUser entries with the two integers arg0 and arg1.
 */
package com.tc.sns;

import java.util.ArrayList;

public class TCWeiboFriends {
	public int arg0, arg1;
	public ArrayList<TCWeiboUser> users;
	public TCWeiboFriends(int arg0, int arg1, ArrayList<TCWeiboUser> users) {
		this.arg0 = arg0;
		this.arg1 = arg1;
		this.users = users;
	}
}
