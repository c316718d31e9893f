package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

/**
 * A group live session: uid is the live id, otherId the publishing box, appPlayUrl the RTMP play
 * address, startTime in ms (0 = no valid live), online 1/0.
 */
public class LiveMessage extends AbsModel {
	private static final long serialVersionUID = -3495300757151874612L;

	private String uid;
	private String otherId;
	private String groupId;
	private String appPlayUrl;
	private long startTime;
	private int online;

	public String getUid() {
		return uid;
	}

	public String getOtherId() {
		return otherId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getAppPlayUrl() {
		return appPlayUrl;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}
}
