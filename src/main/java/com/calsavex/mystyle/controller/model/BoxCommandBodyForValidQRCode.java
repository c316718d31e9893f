/*
 * Holds the body of a QR code validation message. It carries group identity, player, request and
 * device ids, a bind type, a place type, a store logo and an owner id. The string constants act as
 * keys for stored group data. getCurrentGroupGuid reads the GROUP_GUID key back from default
 * shared preferences. BoxBoundType turns the int codes 1 to 3 into bind, scan and initialize
 * kinds.
 */
package com.calsavex.mystyle.controller.model;

import android.preference.PreferenceManager;

import com.calsavex.mystyle.application.MApplication;
import com.obtazo.library.abs.AbsModel;

public final class BoxCommandBodyForValidQRCode extends AbsModel {

	public static final String LAST_GROUP_ID = "last_group_id";

	/**
	 * getCurrentGroupGuid below reads GROUP_GUID. The other keys are only declared here.
	 */
	public static final String GROUP_ID = "group_id";
	public static final String GROUP_NAME = "group_name";
	public static final String GROUP_GUID = "group_guid";
	public static final String GROUP_HEAD = "group_head";
	public static final String PLACE_TYPE = "place_type";
	public static final String STORE_LOGO = "store_logo";
	public static final String GROUP_OWNER_ID = "groupOwnerId";

	public enum BoxBoundType {

		TV_BOX_MESSAGE_TYPE_BIND(1, "绑定"), TV_BOX_MESSAGE_TYPE_SCAN(2, "扫描"), TV_BOX_MESSAGE_TYPE_INITIALIZE(3, "初始化");

		private int type;

		private BoxBoundType(int value, String motion) {
			this.type = value;
		}

		public int getValue() {
			return type;
		}

		/**
		 * Matches on the stored int. Any code outside 1 to 3, such as 4, returns null.
		 */
		public static BoxBoundType getBoxBoundType(int type) {
			for (BoxBoundType box : BoxBoundType.values()) {
				if (box.type == type)
					return box;
			}
			return null;
		}
	}

	private static final long serialVersionUID = 3160038510854772212L;

	public static final int PLACE_TYPE_KTV = 1;
	public static final int PLACE_TYPE_BAR = 2;
	public static final int PLACE_TYPE_FAMILY = 3;

	private String playerId;
	private String requestId;
	private String groupId;
	private String groupName;
	private String groupHead;
	private String groupGuid;
	private String QRCode;
	private String deviceId;
	private int type;
	/**
	 * Defaults to PLACE_TYPE_KTV (1) when the message does not set a place type.
	 */
	private int placeType = PLACE_TYPE_KTV;
	private String storeLogo;
	private String groupOwnerId;

	public String getDeviceId() {
		return deviceId;
	}

	public int getPlaceType() {
		return placeType;
	}

	public void setPlaceType(int placeType) {
		this.placeType = placeType;
	}

	public String getGroupHead() {
		return groupHead;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupGuid() {
		return groupGuid;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getQRCode() {
		return QRCode;
	}

	public String getRequestId() {
		return requestId;
	}

	public int getType() {
		return type;
	}

	public String getStoreLogo() {
		return storeLogo;
	}

	public void setStoreLogo(String storeLogo) {
		this.storeLogo = storeLogo;
	}

	public String getGroupOwnerId() {
		return groupOwnerId;
	}

	public void setGroupOwnerId(String groupOwnerId) {
		this.groupOwnerId = groupOwnerId;
	}

	/**
	 * 返回当前绑定包间的GuiD
	 */
	public static String getCurrentGroupGuid() {
		// Uses the application context, so it needs no Context argument. Returns null when no guid
		// has been saved.
		return PreferenceManager.getDefaultSharedPreferences(MApplication.getInstance().getApplicationContext()).getString(BoxCommandBodyForValidQRCode.GROUP_GUID, null);
	}

}
