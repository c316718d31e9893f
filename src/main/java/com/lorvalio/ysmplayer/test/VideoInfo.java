/*
 * Holds the results of the video encoding test. These are codec listings, AVC checks, encoding
 * time, colour formats and profile levels, plus one CameraInfo per camera. Almost every member is
 * a plain getter or setter, and each field stays null until it is set. The setters store a
 * reference to the caller's list or array, so later changes to that object show through. Cameras
 * are added with addCameraInfo, and frame data is attached afterwards by camera id through
 * setCameraFirstThreeFrames, so the cameras must be added first.
 */
package com.lorvalio.ysmplayer.test;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class VideoInfo {
	/**
	 * Null until the first addCameraInfo or setCameraInfoList call.
	 */
	private List<CameraInfo> cameraInfoList;
	
	private String []videoMediaEncoderInfo;
	private String []videoMediaDecoderInfo;
	private String videoEncoderName;
	/**
	 * A Boolean, so null means nothing was recorded, which is distinct from false.
	 */
	private Boolean avcSpsFound;
	private String avcMediaCodecInfoByName;
	private String avcMediaCodecInfoByType;
	private Long encodingTime;
	private int[] supportedColorFormats;
	private List<String> supportedProfileLevels;
	
	public List<CameraInfo> getCameraInfoList() {
		return cameraInfoList;
	}
	public void setCameraInfoList(List<CameraInfo> cameraInfoList) {
		this.cameraInfoList = cameraInfoList;
	}
	
	public void addCameraInfo(CameraInfo cameraInfo) {
		// Created lazily with room for two cameras; an ArrayList grows past that as needed.
		if(cameraInfoList == null){
			cameraInfoList = new ArrayList(2);
		}

		cameraInfoList.add(cameraInfo);
	}
	
	public String[] getVideoMediaEncoderInfo() {
		return videoMediaEncoderInfo;
	}
	public void setVideoMediaEncoderInfo(String[] videoMediaEncoderInfo) {
		this.videoMediaEncoderInfo = videoMediaEncoderInfo;
	}
	public String[] getVideoMediaDecoderInfo() {
		return videoMediaDecoderInfo;
	}
	public void setVideoMediaDecoderInfo(String[] videoMediaDecoderInfo) {
		this.videoMediaDecoderInfo = videoMediaDecoderInfo;
	}

	public String getVideoEncoderName() {
		return videoEncoderName;
	}

	public void setVideoEncoderName(String videoEncoderName) {
		this.videoEncoderName = videoEncoderName;
	}
	
	public Boolean getAvcSpsFound() {
		return avcSpsFound;
	}

	public void setAvcSpsFound(Boolean avcSpsFound) {
		this.avcSpsFound = avcSpsFound;
	}

	public String getAvcMediaCodecInfoByName() {
		return avcMediaCodecInfoByName;
	}

	public void setAvcMediaCodecInfoByName(String avcMediaCodecInfoByName) {
		this.avcMediaCodecInfoByName = avcMediaCodecInfoByName;
	}

	public String getAvcMediaCodecInfoByType() {
		return avcMediaCodecInfoByType;
	}

	public void setAvcMediaCodecInfoByType(String avcMediaCodecInfoByType) {
		this.avcMediaCodecInfoByType = avcMediaCodecInfoByType;
	}

	public Long getEncodingTime() {
		return encodingTime;
	}

	public void setEncodingTime(Long encodingTime) {
		this.encodingTime = encodingTime;
	}

	public int[] getSupportedColorFormats() {
		return supportedColorFormats;
	}

	public void setSupportedColorFormats(int[] supportedColorFormats) {
		this.supportedColorFormats = supportedColorFormats;
	}

	public List<String> getSupportedProfileLevels() {
		return supportedProfileLevels;
	}

	public void setSupportedProfileLevels(List<String> supportedProfileLevels) {
		this.supportedProfileLevels = supportedProfileLevels;
	}

	public void setCameraFirstThreeFrames(int cameraId, List<Integer> cameraFirstThreeFrames) {
		// Sets the frames on every camera with a matching id, and on none if no id matches; it
		// throws NullPointerException if no camera list has been set yet.
		for(CameraInfo cam : cameraInfoList){
			if(cam.getCameraId() == cameraId){
				cam.setCameraFirstThreeFrames(cameraFirstThreeFrames);
			}
		}
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing VideoInfo and is created as
	 * videoInfo.new CameraInfo(); it has no link to the list until added.
	 */
	public class CameraInfo{
		/**
		 * Matched by value against the id passed to VideoInfo.setCameraFirstThreeFrames, so
		 * duplicate ids all receive the same frames.
		 */
		private int cameraId;
		private List<String>focusModes;
		private List<String> flashModes;
		private List<Integer> previewFormats;
		private List<Camera.Size> supportedResolutions;
		private List<Integer> pixedFormats;
		private List<String> supportedEffects;
		/**
		 * Each element is an int array whose length and meaning are left to whoever fills the
		 * list.
		 */
		private List<int[]> fpsRanges;
		private List<Integer> cameraFirstThreeFrames;
		/**
		 * Kept apart from supportedResolutions; nothing here checks that it is one of those sizes.
		 */
		private Camera.Size bestFitSesolution;
		
		public int getCameraId() {
			return cameraId;
		}

		public void setCameraId(int cameraId) {
			this.cameraId = cameraId;
		}
		
		public List<Integer> getPreviewFormats() {
			return previewFormats;
		}

		public void setPreviewFormats(List<Integer> previewFormats) {
			this.previewFormats = previewFormats;
		}

		public List<Integer> getPixedFormats() {
			return pixedFormats;
		}

		public void setPixedFormats(List<Integer> pixedFormats) {
			this.pixedFormats = pixedFormats;
		}

		public List<String> getSupportedEffects() {
			return supportedEffects;
		}

		public void setSupportedEffects(List<String> supportedEffects) {
			this.supportedEffects = supportedEffects;
		}

		public List<Camera.Size> getSupportedResolutions() {
			return supportedResolutions;
		}
		public void setSupportedResolutions(List<Camera.Size> supportedResolutions) {
			this.supportedResolutions = supportedResolutions;
		}
		public List<int[]> getFpsRanges() {
			return fpsRanges;
		}
		public void setFpsRanges(List<int[]> fpsRanges) {
			this.fpsRanges = fpsRanges;
		}
		public List<String> getFlashModes() {
			return flashModes;
		}
		public void setFlashModes(List<String> flashModes) {
			this.flashModes = flashModes;
		}
		public List<String> getFocusModes() {
			return focusModes;
		}
		public void setFocusModes(List<String> focusModes) {
			this.focusModes = focusModes;
		}
		public Camera.Size getBestFitSesolution() {
			return bestFitSesolution;
		}
		public void setBestFitSesolution(Camera.Size bestFitSesolution) {
			this.bestFitSesolution = bestFitSesolution;
		}
		public List<Integer> getCameraFirstThreeFrames() {
			return cameraFirstThreeFrames;
		}
		public void setCameraFirstThreeFrames(List<Integer> cameraFirstThreeFrames) {
			this.cameraFirstThreeFrames = cameraFirstThreeFrames;
		}
	}
	
}
