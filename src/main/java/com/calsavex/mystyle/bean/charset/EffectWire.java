/*
 * Effect payload holding a light index and a duration. seconds is a boxed Short, so it is null
 * when absent, unlike lightIndex, which defaults to 0.
 */
package com.calsavex.mystyle.bean.charset;

public class EffectWire {
	private int lightIndex;
	private Short seconds;
	public int getLightIndex() {
		return lightIndex;
	}
	public void setLightIndex(int lightIndex) {
		this.lightIndex = lightIndex;
	}
	public Short getSeconds() {
		return seconds;
	}
	public void setSeconds(Short seconds) {
		this.seconds = seconds;
	}
}
