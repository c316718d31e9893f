// Stand-in for DanmakuFlameMaster (a 0.3-era fork with BaseDanmaku.textWithDrawable, not on Maven Central): the drawing settings (style 0 = text shadow of the given radius).
package master.flame.danmaku.danmaku.model.android;

public class DanmakuGlobalConfig {

	public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

	public int danmakuStyle;
	public float styleValue = 3;
	public boolean duplicateMergingEnabled = true;

	public DanmakuGlobalConfig setDanmakuStyle(int style, float value) {
		danmakuStyle = style;
		styleValue = value;
		return this;
	}

	public DanmakuGlobalConfig setDuplicateMergingEnabled(boolean enabled) {
		duplicateMergingEnabled = enabled;
		return this;
	}
}
