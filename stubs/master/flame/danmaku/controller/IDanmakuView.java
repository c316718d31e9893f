// Stand-in for DanmakuFlameMaster (a 0.3-era fork with BaseDanmaku.textWithDrawable, not on Maven Central): the danmaku view's interface.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public interface IDanmakuView {

	void prepare(BaseDanmakuParser parser);

	void start();

	void release();

	void addDanmaku(BaseDanmaku item);

	long getCurrentTime();

	void setCallback(DrawHandler.Callback callback);

	void showFPS(boolean show);

	void enableDanmakuDrawingCache(boolean enable);
}
