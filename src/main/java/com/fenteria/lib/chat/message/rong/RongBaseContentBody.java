/*
 * Plain data holder for the content of a Rong message: sender id, nickname and head image path,
 * subject and body text, three integer codes, and two nested parts typed by their base classes.
 * The accessors store and return values without checks. toString prints only the scalar fields and
 * leaves out the nickname, head image path and both nested objects.
 */
package com.fenteria.lib.chat.message.rong;

import com.fenteria.lib.chat.message.rong.chatsource.RongChatSource;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaInfo;

/**
 * Rong content body: the fields of a ChatMessage in Rong form (Gson POJO).
 */
public class RongBaseContentBody {

    /**
     * Gson maps each field to a JSON key of the same name by default, so renaming a field here
     * changes the keys that are read and written.
     */
    private String fromUserId;
    private String fromUserNickName;
    private String fromUserHeadImgPath;
    private String subject;
    private String body;
    /**
     * The three int codes default to 0, so a missing key and an explicit 0 look the same once
     * parsed.
     */
    private int mediaType;
    private int messageCategory;
    private int source;
    /**
     * Declared as the base RongChatMediaInfo; the classes in the media package extend it with
     * type-specific fields.
     */
    private RongChatMediaInfo mediaInfo;
    /**
     * Declared as the base RongChatSource; each chat source subclass adds the fields of one
     * message kind.
     */
    private RongChatSource chatSource;

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserNickName() {
        return fromUserNickName;
    }

    public void setFromUserNickName(String fromUserNickName) {
        this.fromUserNickName = fromUserNickName;
    }

    public String getFromUserHeadImgPath() {
        return fromUserHeadImgPath;
    }

    public void setFromUserHeadImgPath(String fromUserHeadImgPath) {
        this.fromUserHeadImgPath = fromUserHeadImgPath;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMessageCategory() {
        return messageCategory;
    }

    public void setMessageCategory(int messageCategory) {
        this.messageCategory = messageCategory;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public RongChatMediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(RongChatMediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public RongChatSource getChatSource() {
        return chatSource;
    }

    public void setChatSource(RongChatSource chatSource) {
        this.chatSource = chatSource;
    }

    @Override
    public String toString() {
        return "RongBaseContentBody{fromUserId=" + fromUserId + ", subject=" + subject + ", body=" + body
                + ", mediaType=" + mediaType + ", messageCategory=" + messageCategory + ", source=" + source + "}";
    }
}
