/*
 * Holds one post with its author, picture links, counters and optional location, and copies itself
 * through an Android Parcel. writeToParcel and CREATOR must handle the same fields in the same
 * order, with a sentinel double standing for a missing Geo. Equality and hashing go by id alone.
 */
package com.tc.sns;

import android.os.Parcel;
import android.os.Parcelable;

public class TCWeibo implements Parcelable {
	public String id;
	public String created_at;
	public String text;
	public String source;
	public TCWeiboUser user;
	public String thumbnail_pic;
	public String bmiddle_pic;
	public String original_pic;
	public int reposts_count;
	public int comments_count;
	public int attitudes_count;
	public Geo geo;// 地理信息字段

	public TCWeibo() {
	}
	public TCWeibo(String id, String created_at, String text, String source,
				   TCWeiboUser user, String thumbnail_pic, String bmiddle_pic,
				   String original_pic, int reposts_count, int comments_count,
				   int attitudes_count, Geo geo) {
		this.id = id;
		this.created_at = created_at;
		this.text = text;
		this.source = source;
		this.user = user;
		this.thumbnail_pic = thumbnail_pic;
		this.bmiddle_pic = bmiddle_pic;
		this.original_pic = original_pic;
		this.reposts_count = reposts_count;
		this.comments_count = comments_count;
		this.attitudes_count = attitudes_count;
		this.geo = geo;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof TCWeibo))
			return false;
		TCWeibo tcWeibo = (TCWeibo) obj;
		// Two posts are equal when their ids match, whatever the other fields hold.
		return this.id.equals(tcWeibo.id);
	}

	@Override
	public int hashCode() {
		// Uses only id, matching equals, so equal posts hash alike; a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(created_at);
		dest.writeString(text);
		dest.writeString(source);
		// The author is written as a nested Parcelable and read back with TCWeiboUser's class
		// loader.
		dest.writeParcelable(user, flags);
		dest.writeString(thumbnail_pic);
		dest.writeString(bmiddle_pic);
		dest.writeString(original_pic);
		dest.writeInt(reposts_count);
		dest.writeInt(comments_count);
		dest.writeInt(attitudes_count);
		// Double.MAX_VALUE marks a missing geo
		if(geo == null){
			dest.writeDouble(Double.MAX_VALUE);
		} else {
			dest.writeDouble(geo.longitude);
			dest.writeDouble(geo.latitude);
			dest.writeString(geo.city_name);
			dest.writeString(geo.province_name);
			dest.writeString(geo.address);
		}
	}

	public static final Creator<TCWeibo> CREATOR = new Creator<TCWeibo>() {
		@Override
		public TCWeibo createFromParcel(Parcel in) {
			TCWeibo tcWeibo = new TCWeibo();
			tcWeibo.id = in.readString();
			tcWeibo.created_at = in.readString();
			tcWeibo.text = in.readString();
			tcWeibo.source = in.readString();
			tcWeibo.user = in.readParcelable(TCWeiboUser.class.getClassLoader());
			tcWeibo.thumbnail_pic = in.readString();
			tcWeibo.bmiddle_pic = in.readString();
			tcWeibo.original_pic = in.readString();
			tcWeibo.reposts_count = in.readInt();
			tcWeibo.comments_count = in.readInt();
			tcWeibo.attitudes_count = in.readInt();
			// This first double is either the no-geo sentinel or the real longitude, so it decides
			// whether more geo values follow.
			double longitude = in.readDouble();
			if (longitude == Double.MAX_VALUE)
				tcWeibo.geo = null;
			else
				tcWeibo.geo = tcWeibo.new Geo(longitude, in.readDouble(), in.readString(), in.readString(), in.readString());
			return tcWeibo;
		}

		@Override
		public TCWeibo[] newArray(int size) {
			return new TCWeibo[size];
		}
	};

	/**
	 * writeToParcel writes longitude first, then latitude, then the three place names.
	 */
	public class Geo{
		public double longitude;
		public double latitude;
		public String city_name;
		public String province_name;
		public String address;
		public Geo(double longitude, double latitude, String city_name, String province_name, String address) {
			this.longitude = longitude;
			this.latitude = latitude;
			this.city_name = city_name;
			this.province_name = province_name;
			this.address = address;
		}
	}
}
