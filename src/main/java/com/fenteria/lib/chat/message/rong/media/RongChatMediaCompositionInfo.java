/*
 * Song media payload: a song's id, path and name plus a nickname, all strings, added to the
 * inherited pushFlag.
 */
package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaCompositionInfo (Gson POJO).
 */
public class RongChatMediaCompositionInfo extends RongChatMediaInfo {

    /**
     * All four fields are plain strings with no parsing or checks, so a numeric song id is carried
     * as text.
     */
    private String songId;
    private String songPath;
    private String songName;
    private String nickName;

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public String getSongPath() {
        return songPath;
    }

    public void setSongPath(String songPath) {
        this.songPath = songPath;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
