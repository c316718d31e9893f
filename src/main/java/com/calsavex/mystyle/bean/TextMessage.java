package com.calsavex.mystyle.bean;

/**
 * A group TEXT message shown as danmaku.
 */
public class TextMessage {
	private String fromNickName;
	private String body;

	public TextMessage(String fromNickName, String body) {
		this.fromNickName = fromNickName;
		this.body = body;
	}

	/**
	 * "nick:body", the form every danmaku line takes.
	 */
	public String textMessageShow() {
		return fromNickName + ":" + body;
	}
}
