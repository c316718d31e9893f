/*
 * Media details for a shared composition: song ID, path, name and author name, added on top of the
 * base mediaType and pushFlag. toJsonObject and fromJsonObject map these fields to JSON keys, with
 * the song ID stored under "uid". equals compares the four fields plus the media type.
 */
package com.fenteria.lib.chat.message.media;

import com.fenteria.lib.chat.util.JsonUtils;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * 创作(曲谱)消息媒体资料
 *
 */
public class ChatMediaCompositionInfo extends ChatMediaInfo {

    private static final long serialVersionUID = 8771875786929259458L;
    /**
     * Written and read under the JSON key "uid", not "songId", so payloads must use that key.
     */
    private String songId;//歌曲ID
    private String songPath;//歌曲路径
    private String songName;//歌曲名称
    private String nickName;//作者名字

    /**
     * The constructor sets mediaType to COMPOSITION. A later fromJsonObject overwrites it only if
     * the payload has a mediaType key.
     */
    public ChatMediaCompositionInfo() {
        super();
        setMediaType(ChatMediaType.COMPOSITION);
    }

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

    /**
     * Builds a COMPOSITION instance and fills it through the inherited fromJson, which turns null
     * or unparseable text into an empty object, so every song field is then read from an absent
     * key.
     */
    public static ChatMediaCompositionInfo fromJsonString(String jsonText) {
        ChatMediaCompositionInfo compositionInfo = new ChatMediaCompositionInfo();
        compositionInfo.fromJson(jsonText);
        return compositionInfo;
    }

    @Override
    public JSONObject fromJsonObject(JSONObject jsonObj) {
        JSONObject retJsonObj = super.fromJsonObject(jsonObj);
        if (retJsonObj != null) {
            // optString returns an empty string for an absent key, and each value then passes
            // through JsonUtils.ConvertNull before it is stored.
            songId = JsonUtils.ConvertNull(retJsonObj.optString("uid"));
            songName = JsonUtils.ConvertNull(retJsonObj.optString("songName"));
            nickName = JsonUtils.ConvertNull(retJsonObj.optString("nickName"));
            songPath = jsonObj.optString("songPath");
        }
        return retJsonObj;
    }

    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObj = super.toJsonObject();
        if (jsonObj != null) {
            // A null field is dropped from the output, since org.json removes a key that is put
            // with a null value.
            jsonObj.put("uid", songId);
            jsonObj.put("songPath", songPath);
            jsonObj.put("nickName", nickName);
            jsonObj.put("songName", songName);
        }
        return jsonObj;
    }

    /**
     * Equal only when mediaType and all four song fields match, and pushFlag is ignored. Fields
     * are compared null-safely, so two null values count as matching.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (o == null) {
                result = false;
            } else if (o instanceof ChatMediaCompositionInfo) {
                ChatMediaCompositionInfo other = (ChatMediaCompositionInfo) o;
                if (this.mediaType != other.getMediaType()
                        || !eq(this.songId, other.getSongId())
                        || !eq(this.songName, other.getSongName())
                        || !eq(this.nickName, other.getNickName())
                        || !eq(this.songPath, other.getSongPath())) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }
}
