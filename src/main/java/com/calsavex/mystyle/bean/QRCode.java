/*
 * Carries the fields behind a group QR code and builds the encoded text by joining some of them
 * with DELIMITER after a download URL. The five-argument constructor sets everything except
 * groupOwnerId, which stays null until its setter runs.
 */
package com.calsavex.mystyle.bean;

import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.abs.AbsModel;

/**
 * 二维码实体
 */
public class QRCode extends AbsModel {
	private static final long serialVersionUID = 4175635616323493279L;

	public static final String DELIMITER = "@#@"; // 二维码中字段的分隔符
	private String deviceId;
	/**
	 * Defaults to the empty string rather than null, though the five-argument constructor
	 * overwrites it with whatever is passed.
	 */
	private String groupId = "";
	private String groupOwnerId;
	private String randomCode;
	private String groupHead;	//群主头像url
	private String groupGuid;

	public QRCode() {
		super();
	}

	public QRCode(String deviceId, String groupId, String randomCode, String groupHead, String groupGuid) {
		super();
		this.deviceId = deviceId;
		this.groupId = groupId;
		this.randomCode = randomCode;
		this.groupHead = groupHead;
		this.groupGuid = groupGuid;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupOwnerId() {
		return groupOwnerId;
	}

	public void setGroupOwnerId(String groupOwnerId) {
		this.groupOwnerId = groupOwnerId;
	}

	public String getRandomCode() {
		return randomCode;
	}

	public void setRandomCode(String randomCode) {
		this.randomCode = randomCode;
	}

	public String getGroupHead() {
		return groupHead;
	}

	public void setGroupHead(String groupHead) {
		this.groupHead = groupHead;
	}

	public String getGroupGuid() {
		return groupGuid;
	}

	public void setGroupGuid(String groupGuid) {
		this.groupGuid = groupGuid;
	}

	public String getStringFromQRCode() {
		// Only deviceId, groupGuid and randomCode are encoded, in that order. For example d1, g1
		// and r1 give the URL followed by ?ych=100@#@d1@#@g1@#@r1; a null field appears as the
		// text null, and a value that itself contains the delimiter adds an extra segment.
		return Constants.SERVER_URLS.get("downloadAppUrl") + "?ych=100" + DELIMITER + deviceId + DELIMITER + groupGuid + DELIMITER + randomCode;
	}

	@Override
	public String toString() {
		// Lists only deviceId, groupId and randomCode.
		return "QRCode [deviceId=" + deviceId + ", groupId=" + groupId
				+ ", randomCode=" + randomCode + "]";
	}

}
