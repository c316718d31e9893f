// Stand-in for DanmakuFlameMaster (a 0.3-era fork with BaseDanmaku.textWithDrawable, not on Maven Central): holder of the view's callback.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {

	public interface Callback {

		/** Called once the view is prepared; it may then be started. */
		void prepared();

		/** Called on each frame with the view's clock. */
		void updateTimer(DanmakuTimer timer);
	}
}
