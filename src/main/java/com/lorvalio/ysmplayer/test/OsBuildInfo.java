/*
 * Holds the device's build properties as plain fields. There are only setters, so toString, which
 * prints every field on one line, is the only way the values come back out.
 */
package com.lorvalio.ysmplayer.test;

/**
 * The device's build properties (android.os.Build), filled by InfomationBuilder.
 */
public class OsBuildInfo {
	/**
	 * Strings that were never set print as null.
	 */
	private String product, cpuABI, tags, versionRelease, model, device, display, brand, board,
			fingerPrint, osId, manufacturer, user;
	/**
	 * Both ints default to 0 when never set, so a 0 in the output can mean the value is missing.
	 */
	private int versionCodesBase, osSDK;

	public void setProduct(String product) { this.product = product; }
	public void setCpuABI(String cpuABI) { this.cpuABI = cpuABI; }
	public void setTags(String tags) { this.tags = tags; }
	public void setVersionCodesBase(int versionCodesBase) { this.versionCodesBase = versionCodesBase; }
	public void setVersionRelease(String versionRelease) { this.versionRelease = versionRelease; }
	public void setModel(String model) { this.model = model; }
	public void setOsSDK(int osSDK) { this.osSDK = osSDK; }
	public void setDevice(String device) { this.device = device; }
	public void setDisplay(String display) { this.display = display; }
	public void setBrand(String brand) { this.brand = brand; }
	public void setBoard(String board) { this.board = board; }
	public void setFingerPrint(String fingerPrint) { this.fingerPrint = fingerPrint; }
	public void setOsId(String osId) { this.osId = osId; }
	public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
	public void setUser(String user) { this.user = user; }

	@Override
	public String toString() {
		// Some labels differ from the field names: versionRelease prints as release, osSDK as sdk,
		// and osId as id.
		return "OsBuildInfo[product=" + product + ", cpuABI=" + cpuABI + ", tags=" + tags
				+ ", versionCodesBase=" + versionCodesBase + ", release=" + versionRelease
				+ ", model=" + model + ", sdk=" + osSDK + ", device=" + device + ", display=" + display
				+ ", brand=" + brand + ", board=" + board + ", fingerprint=" + fingerPrint
				+ ", id=" + osId + ", manufacturer=" + manufacturer + ", user=" + user + "]";
	}
}
