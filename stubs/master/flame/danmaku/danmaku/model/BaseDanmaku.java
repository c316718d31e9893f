// Stand-in for DanmakuFlameMaster (a 0.3-era fork with BaseDanmaku.textWithDrawable, not on Maven Central): one danmaku item.
package master.flame.danmaku.danmaku.model;

import java.util.List;

public class BaseDanmaku {

	public static final int TYPE_SCROLL_RL = 1;

	public final int type;
	/** Start time on the view's clock, ms. */
	public long time;
	public String text;
	/** The text cut into String and Bitmap parts, drawn in order in place of text. */
	public List<Object> textWithDrawable;
	public float textSize;
	public int textColor;
	public int textShadowColor;
	public int padding;
	public float paintWidth;

	public BaseDanmaku(int type) {
		this.type = type;
	}
}
