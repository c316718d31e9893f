package com.fenteria.lib.chat.message.media;

/**
 * Text media adds no fields; it serialises only the base mediaType and pushFlag.
 */
public class ChatMediaTextInfo extends ChatMediaInfo {

    public ChatMediaTextInfo() {
        super();
        setMediaType(ChatMediaType.TEXT);
    }
}
