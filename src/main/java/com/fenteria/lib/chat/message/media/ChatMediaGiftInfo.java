/*
 * Gift media info that adds no fields of its own. It only fixes the media type to GIFT, and
 * fromJsonString parses mediaType and pushFlag through the base class.
 */
package com.fenteria.lib.chat.message.media;

public class ChatMediaGiftInfo extends ChatMediaInfo {
    private static final long serialVersionUID = 6326517174843431451L;

    public ChatMediaGiftInfo() {
        super();
        setMediaType(ChatMediaType.GIFT);
    }

    public static ChatMediaGiftInfo fromJsonString(String jsonText) {
        ChatMediaGiftInfo info = new ChatMediaGiftInfo();
        info.fromJson(jsonText);
        return info;
    }
}
