package com.fenteria.lib.chat.message.media;

/**
 * Notice media adds no fields; it serialises only the base mediaType and pushFlag.
 */
public class ChatMediaNoticeInfo extends ChatMediaInfo {

    public ChatMediaNoticeInfo() {
        super();
        setMediaType(ChatMediaType.NOTICE);
    }
}
