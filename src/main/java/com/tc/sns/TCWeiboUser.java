/*
 * Describes one social-network user, tagged by a type constant, and copies it through an Android
 * Parcel. Identity is the pair of type and uid.
 */
package com.tc.sns;

import android.os.Parcel;
import android.os.Parcelable;

public class TCWeiboUser implements Parcelable {
	/**
	 * Values for the type field; since equals compares type, one uid under two types gives two
	 * distinct users.
	 */
	public final static String WEIXIN = "WEIXIN";
	public final static String SINA = "SINA";
	public final static String TENCENT = "TENCENT";
	public String type;
	public String uid;
	public String screen_name;
	public String gender;
	public String name;
	public String url;
	public String profile_image_url;
	public String location;
	public String description;
	public int followers_count;
	public int friends_count;
	public int statuses_count;

	public TCWeiboUser(String type, String uid, String screen_name, String gender, String name, String url, String profile_image_url, String location, String description, int followers_count, int friends_count, int statuses_count) {
		this.type = type;
		this.uid = uid;
		this.screen_name = screen_name;
		this.gender = gender;
		this.name = name;
		this.url = url;
		this.profile_image_url = profile_image_url;
		this.location = location;
		this.description = description;
		this.followers_count = followers_count;
		this.friends_count = friends_count;
		this.statuses_count = statuses_count;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the constructor's parameter order, which createFromParcel relies on.
		dest.writeString(type);
		dest.writeString(uid);
		dest.writeString(screen_name);
		dest.writeString(gender);
		dest.writeString(name);
		dest.writeString(url);
		dest.writeString(profile_image_url);
		dest.writeString(location);
		dest.writeString(description);
		dest.writeInt(followers_count);
		dest.writeInt(friends_count);
		dest.writeInt(statuses_count);
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof TCWeiboUser))
			return false;
		TCWeiboUser tcWeiboUser = (TCWeiboUser) obj;
		// Equal only when both type and uid match.
		return this.type.equals(tcWeiboUser.type) && this.uid.equals(tcWeiboUser.uid);
	}

	@Override
	public int hashCode() {
		// Hashes uid alone; equal users share a uid, so they always hash alike, and a null uid
		// hashes to 0.
		return uid == null ? 0 : uid.hashCode();
	}

	public static final Parcelable.Creator<TCWeiboUser> CREATOR = new Parcelable.Creator<TCWeiboUser>() {
		public TCWeiboUser createFromParcel(Parcel in) {
			// Java evaluates these arguments left to right, so the nine strings and three ints are
			// read in exactly the order writeToParcel wrote them, matching the constructor's
			// parameters.
			return new TCWeiboUser(in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(),
					in.readInt(), in.readInt(), in.readInt());
		}

		public TCWeiboUser[] newArray(int size) {
			return new TCWeiboUser[size];
		}
	};
}
