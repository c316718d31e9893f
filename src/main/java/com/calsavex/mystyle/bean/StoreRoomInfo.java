package com.calsavex.mystyle.bean;

/**
 * The store and room this box is bound to, as saved by BindActivity.
 */
public class StoreRoomInfo {
	private String deviceId;
	private String storeId;
	private String roomNo;
	private String roomName;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getRoomNo() {
		return roomNo;
	}

	public void setRoomNo(String roomNo) {
		this.roomNo = roomNo;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
}
