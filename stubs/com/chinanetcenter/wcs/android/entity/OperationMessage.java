// Stand-in for the ChinaNetCenter (Wangsu) cloud-storage SDK's failure description.
package com.chinanetcenter.wcs.android.entity;

public class OperationMessage {

	private final int status;
	private final String message;

	public OperationMessage(int status, String message) {
		this.status = status;
		this.message = message;
	}

	@Override
	public String toString() {
		return "OperationMessage{status=" + status + ", message=" + message + "}";
	}
}
