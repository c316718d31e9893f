/*
 * Prop media item that adds no fields of its own. It only tags itself PROP, and parsing and
 * writing rely entirely on the parent.
 */
package com.fenteria.lib.chat.message.media;

/**
 * 道具信息
 * */
public class ChatMediaPropInfo extends ChatMediaInfo {

    private static final long serialVersionUID = 6326517174843431451L;

    public ChatMediaPropInfo() {
	this.setMediaType(ChatMediaType.PROP);
    }

    /**
     * 把一个Json字符串转换成道具信息对象
     */
    public static ChatMediaPropInfo fromJsonString(String jsonText) {
	ChatMediaPropInfo messageInfo = new ChatMediaPropInfo();
	// Parsing is left wholly to the inherited fromJson.
	messageInfo.fromJson(jsonText);
	return messageInfo;
    }
}
