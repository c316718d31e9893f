/*
 * Image media details: the file size as text plus pixel width and height, added to the base
 * mediaType and pushFlag. toJsonObject and fromJsonObject carry these fields through the JSON
 * round trip.
 */
package com.fenteria.lib.chat.message.media;

import com.fenteria.lib.chat.util.JsonUtils;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * 图片消息媒体资料
 *
 */
public class ChatMediaImageInfo extends ChatMediaInfo {
	private static final long serialVersionUID = 6326517174843431451L;
	/**
	 * Kept as a String rather than a number, and written to JSON unchanged.
	 */
	private String fileSize;
	private Integer width;
	private Integer height;
	public ChatMediaImageInfo() {
		super();
		setMediaType(ChatMediaType.IMAGE);
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public static ChatMediaImageInfo fromJsonString(String jsonText) {
		ChatMediaImageInfo info = new ChatMediaImageInfo();
		info.fromJson(jsonText);
		return info;
	}

	@Override
	public JSONObject fromJsonObject(JSONObject jsonObj) {
		JSONObject retJsonObj = super.fromJsonObject(jsonObj);
		if (retJsonObj != null) {
			fileSize = JsonUtils.ConvertNull(retJsonObj.optString("fileSize"));
			// Absent dimensions read as 0, so an image parsed from a payload without width or
			// height reports 0 by 0 rather than null.
			width = retJsonObj.optInt("width",0);
			height = retJsonObj.optInt("height",0);
		}
		return retJsonObj;
	}

	@SneakyThrows
	@Override
	public JSONObject toJsonObject() {
		JSONObject jsonObj = super.toJsonObject();
		if (jsonObj != null) {
			jsonObj.put("fileSize", fileSize);
			jsonObj.put("width",width);
			jsonObj.put("height",height);
		}
		return jsonObj;
	}
}
