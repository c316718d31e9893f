/*
 * Maps the integer media type codes used in the messages to named constants. fromString parses
 * text and defers to fromInt, which scans the constants in order. Any code that does not match a
 * constant maps to UNKNOWN.
 */
package com.fenteria.lib.chat.message.media;

/**
 * <strong>媒体文件类型定义</strong>。<br>
 * <br>
 * 
 */
public enum ChatMediaType {
    UNKNOWN(0),// 不可知
    VOICE(1),// 语音
    IMAGE(2),// 图片
    TEXT(3),// 文本
    LOCATION(4),// 地理位置
    VIDEO(5),// 视频
    COMPOSITION(6),// 混合消息体
    LIVE(7),// 直播
    GIFT(8),// 礼物
    PROP(9),// 道具
    NOTICE(10),// 来自系统通知的消息
    GROUPSHARE(11),// 来自TA享
    PAGE(12),// 页面分享
    GROUP_CHECK(13);// 单接口_用户入群审核_提醒

    private int type = 0;

    private ChatMediaType(int type) {
        this.setType(type);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static ChatMediaType fromString(String type) {
        int intType = 0;
        try {
            // Non-numeric text and null both raise NumberFormatException, which is swallowed.
            // intType stays 0, so the result is UNKNOWN.
            intType = Integer.valueOf(type);
        } catch (NumberFormatException ex) {
        }
        return fromInt(intType);
    }

    public static ChatMediaType fromInt(int type) {
        ChatMediaType mediaType = ChatMediaType.UNKNOWN;
        // Linear scan that returns the first constant whose code equals the input. For example, 12
        // gives PAGE, while 99 or -1 find no match and keep the UNKNOWN default.
        for (ChatMediaType chatMediaType : ChatMediaType.values()) {
            if (chatMediaType.getType() == type) {
                mediaType = chatMediaType;
                break;
            }
        }
        return mediaType;
    }
}
