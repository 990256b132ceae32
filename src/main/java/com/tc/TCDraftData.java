/*
 * Plain holder for one saved draft: ids, creation time, la/lo floats, POI ids, text, picture path,
 * share targets and a commentType. All fields are public and are set together through the single
 * constructor. The COMMENT_TYPE constants 0 to 3 are the values the file's own comments attach to
 * commentType.
 */
package com.tc;

/**
 * 保存草稿data
 */
public class TCDraftData {
	public static final int COMMENT_TYPE_COMMENT=0;//发布
	public static final int COMMENT_TYPE_SIGN=1;//签到
	public static final int COMMENT_TYPE_SHARE=2;//分享
	public static final int COMMENT_TYPE_RECORD=3;//实录
	
	/**
	 * Float constant stored alongside the la and lo fields.
	 */
	public static final float INVALID_LOCATION_VALUE=777;
	
	public int id;
	
	public int createTime;
	
	public float la;
	
	public float lo;
	
	public int poiTypeId;
	
	public int poiId;
	
	public String content;
	
	public String picPath;
	
	public String shareTo;

	public int commentType;
	
	/**
	 * Copies each argument into the field of the same name without any checks.
	 */
	public TCDraftData(int id, int createTime, float la, float lo,
			int poiTypeId, int poiId, String content, String picPath,
			String shareTo, int commentType) {
		this.id = id;
		this.createTime = createTime;
		this.la = la;
		this.lo = lo;
		this.poiTypeId = poiTypeId;
		this.poiId = poiId;
		this.content = content;
		this.picPath = picPath;
		this.shareTo = shareTo;
		this.commentType = commentType;
	}
}
