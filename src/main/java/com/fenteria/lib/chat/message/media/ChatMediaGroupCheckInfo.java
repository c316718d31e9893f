/*
 * Group-check media info with no fields of its own. It sets the media type to GROUP_CHECK and
 * relies on the base class for JSON handling of mediaType and pushFlag.
 */
package com.fenteria.lib.chat.message.media;

public class ChatMediaGroupCheckInfo extends ChatMediaInfo {
    private static final long serialVersionUID = 1L;

    public ChatMediaGroupCheckInfo() {
        super();
        setMediaType(ChatMediaType.GROUP_CHECK);
    }

    public static ChatMediaGroupCheckInfo fromJsonString(String jsonText) {
        ChatMediaGroupCheckInfo info = new ChatMediaGroupCheckInfo();
        info.fromJson(jsonText);
        return info;
    }
}
