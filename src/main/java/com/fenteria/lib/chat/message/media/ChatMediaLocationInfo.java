/*
 * Carries a location media item: a place text, latitude and longitude, a fileSize string and image
 * width and height. Parsing goes through the parent's fromJsonObject first and fills these fields
 * only on a non-null result. toJsonObject writes the same six keys onto the parent's object.
 * equals compares the media type and the six fields, and fromJsonString builds an instance through
 * the inherited fromJson.
 */
package com.fenteria.lib.chat.message.media;

import com.fenteria.lib.chat.util.JsonUtils;

import org.json.JSONObject;

/**
 * <strong>地理位置信息对象</strong>。<br>
 * <br>
 * 
 * mediaType: 4
 * 
 */
public class ChatMediaLocationInfo extends ChatMediaInfo {

    private static final long serialVersionUID = 1489070746655306401L;
    /**
     * The size is kept as text. Width, height and the coordinates are boxed, so values set through
     * setters may be null.
     */
    private String fileSize;
    private Integer imgWidth;
    private Integer imgHeight;
    private Double latitude;
    private Double longitude;
    private String location;

    public ChatMediaLocationInfo() {
        super();
        this.setMediaType(ChatMediaType.LOCATION);
    }

    public Integer getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(Integer imgWidth) {
        this.imgWidth = imgWidth;
    }

    public Integer getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(Integer imgHeight) {
        this.imgHeight = imgHeight;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public JSONObject fromJsonObject(JSONObject jsonObj) {
        JSONObject retJsonObj = super.fromJsonObject(jsonObj);
        if (retJsonObj != null) {
            this.fileSize = JsonUtils.ConvertNull(retJsonObj.optString("fileSize"));
            this.location = JsonUtils.ConvertNull(retJsonObj.optString("location"));
            // optInt and optDouble fall back to the given 0 when a key is missing or unparseable.
            // After parsing, these four fields are therefore never null. A point at latitude 0,
            // longitude 0 and a missing position read the same.
            this.imgWidth = retJsonObj.optInt("imgWidth", 0);
            this.imgHeight = retJsonObj.optInt("imgHeight", 0);
            this.latitude = retJsonObj.optDouble("latitude", 0);
            this.longitude = retJsonObj.optDouble("longitude", 0);
        }
        return retJsonObj;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObj = super.toJsonObject();
            // A null parent object is returned unchanged, with no location keys added.
            if (jsonObj != null) {
                jsonObj.put("fileSize", this.fileSize);
                jsonObj.put("location", this.location);
                jsonObj.put("imgWidth", this.imgWidth);
                jsonObj.put("imgHeight", this.imgHeight);
                jsonObj.put("latitude", this.latitude);
                jsonObj.put("longitude", this.longitude);
            }
            return jsonObj;
        } catch (Throwable ex) {
            // Exceptions from the parent or from put propagate unwrapped, including checked ones.
            throw ChatMediaLocationInfo.<RuntimeException>sneakyThrow(ex);
        }
    }

    public static ChatMediaLocationInfo fromJsonString(String jsonText) {
        ChatMediaLocationInfo mediaInfo = new ChatMediaLocationInfo();
        mediaInfo.fromJson(jsonText);
        return mediaInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test below would also reject null; this check only returns earlier.
        if (o == null) {
            return false;
        }
        if (!(o instanceof ChatMediaLocationInfo)) {
            return false;
        }
        ChatMediaLocationInfo other = (ChatMediaLocationInfo) o;
        // Equal only when the media types are the same constant and all six fields match pairwise
        // through the inherited eq. Because the test uses instanceof, a subclass instance can
        // compare equal to a plain ChatMediaLocationInfo.
        return mediaType == other.getMediaType()
                && eq(fileSize, other.getFileSize())
                && eq(location, other.getLocation())
                && eq(imgWidth, other.getImgWidth())
                && eq(imgHeight, other.getImgHeight())
                && eq(latitude, other.getLatitude())
                && eq(longitude, other.getLongitude());
    }

    /**
     * 原样抛出异常（包括受检异常），不做包装
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the caller, so a checked exception needs no
        // declaration, and the erased cast lets the original object be thrown.
        throw (T) thrown;
    }

}
