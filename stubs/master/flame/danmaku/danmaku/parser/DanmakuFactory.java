// Stand-in for DanmakuFlameMaster (a 0.3-era fork with BaseDanmaku.textWithDrawable, not on Maven Central): creates danmaku items.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {

	public static BaseDanmaku createDanmaku(int type) {
		return type == BaseDanmaku.TYPE_SCROLL_RL ? new BaseDanmaku(type) : null;
	}
}
