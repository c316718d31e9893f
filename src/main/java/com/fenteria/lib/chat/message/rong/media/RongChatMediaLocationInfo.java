/*
 * Location media payload: file size, a location text, image width and height, and coordinates,
 * added to the inherited pushFlag.
 */
package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaLocationInfo (Gson POJO).
 */
public class RongChatMediaLocationInfo extends RongChatMediaInfo {

    private String fileSize;
    private String location;
    /**
     * Image dimensions are boxed Integers and stay null when unset.
     */
    private Integer imgWidth;
    private Integer imgHeight;
    /**
     * Latitude and longitude are boxed Doubles with no range check, so values outside ±90 and ±180
     * pass through as given.
     */
    private Double latitude;
    private Double longitude;

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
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
}
