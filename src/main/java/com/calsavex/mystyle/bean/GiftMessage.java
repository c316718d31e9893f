package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

/**
 * Body of a group GIFT message. giftId "0" is the free gift; an empty toUserId means the gift
 * goes to the whole room.
 */
public class GiftMessage extends AbsModel {
	private static final long serialVersionUID = 2710853526315380713L;

	private int num;
	private String giftId;
	private String giftName;
	private String nickName;
	private String androidImageUrl;
	private String toUserId = "";
	private String toNickName;

	public int getNum() {
		return num;
	}

	public String getGiftId() {
		return giftId;
	}

	public String getGiftName() {
		return giftName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getAndroidImageUrl() {
		return androidImageUrl;
	}

	public String getToUserId() {
		return toUserId;
	}

	public String getToNickName() {
		return toNickName;
	}
}
