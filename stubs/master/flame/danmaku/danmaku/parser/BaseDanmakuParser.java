// Stand-in for DanmakuFlameMaster (a 0.3-era fork with BaseDanmaku.textWithDrawable, not on Maven Central): the parser base; its displayer gives the screen density.
package master.flame.danmaku.danmaku.parser;

import android.content.res.Resources;

import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;

public abstract class BaseDanmakuParser {

	private final IDisplayer displayer = new IDisplayer() {
		@Override
		public float getDensity() {
			return Resources.getSystem().getDisplayMetrics().density;
		}
	};

	protected abstract IDanmakus parse();

	public IDisplayer getDisplayer() {
		return displayer;
	}
}
