/*
 * Model pairing a status string with a LiveMessage, plus a nested enum that converts the integer
 * codes 1 and 2 to START and END.
 */
package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

public final class GroupLiveCheck extends AbsModel {
	public static enum StartOrEnd {
		START(1),
		END(2);
		
		private int value;
		
		private StartOrEnd(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Scans the constants in declaration order and returns the first whose code matches. Any
		 * code other than 1 or 2, such as 0, yields null, so callers must check before switching
		 * on the result.
		 */
		public static StartOrEnd getStartOrEnd(int value) {
			StartOrEnd[] starts = StartOrEnd.values();
			for (StartOrEnd start : starts) {
				if (start.getValue() == value) {
					return start;
				}
			}
			
			return null;
		}
	}
	private static final long serialVersionUID = 7163606281906297578L;

	private String status;

	private LiveMessage liveMessage;
	
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public LiveMessage getLiveMessage() {
		return liveMessage;
	}

	public void setLiveMessage(LiveMessage liveMessage) {
		this.liveMessage = liveMessage;
	}

}
