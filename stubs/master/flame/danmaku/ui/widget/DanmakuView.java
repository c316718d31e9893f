// Stand-in for DanmakuFlameMaster's danmaku view (a 0.3-era fork, not on Maven Central): a plain View
// that scrolls each added item from the right edge to the left in 4 s, one text row after another.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Scrolls each added item across the view from the right edge to the left over DURATION ms,
 * starting from the item's time on a clock that start() zeroes and release() stops. Each onDraw
 * reports that clock through the callback, drops items that have left the screen, and schedules
 * another frame while any remain.
 */
public class DanmakuView extends View implements IDanmakuView {

	private static final long DURATION = 4000;

	private final List<BaseDanmaku> items = new ArrayList<BaseDanmaku>();
	private final List<Integer> rows = new ArrayList<Integer>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final DanmakuTimer timer = new DanmakuTimer();
	private DrawHandler.Callback callback;
	private long startTime = -1;
	private long lastFrame;
	private int nextRow;
	private boolean showFps;

	public DanmakuView(Context context) {
		super(context);
	}

	public DanmakuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void prepare(BaseDanmakuParser parser) {
		// The parser is never read; prepared() is posted at once, whereas DanmakuFlameMaster's
		// view loads the parser's items before it reports prepared.
		post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.prepared();
				}
			}
		});
	}

	@Override
	public void start() {
		startTime = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	public void release() {
		startTime = -1;
		synchronized (items) {
			items.clear();
			rows.clear();
		}
		invalidate();
	}

	@Override
	public void addDanmaku(BaseDanmaku item) {
		synchronized (items) {
			items.add(item);
			rows.add(nextRow++);
		}
		postInvalidate();
	}

	@Override
	public long getCurrentTime() {
		return startTime < 0 ? 0 : SystemClock.uptimeMillis() - startTime;
	}

	@Override
	public void setCallback(DrawHandler.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void showFPS(boolean show) {
		showFps = show;
	}

	@Override
	public void enableDanmakuDrawingCache(boolean enable) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (startTime < 0) {
			return;
		}
		long now = getCurrentTime();
		timer.currMillisecond = now;
		if (callback != null) {
			callback.updateTimer(timer);
		}
		boolean more;
		synchronized (items) {
			Iterator<Integer> rowIt = rows.iterator();
			for (Iterator<BaseDanmaku> it = items.iterator(); it.hasNext(); ) {
				BaseDanmaku item = it.next();
				int row = rowIt.next();
				paint.setTextSize(item.textSize);
				float lineHeight = item.textSize + 2 * item.padding;
				float width = measure(item) + 2 * item.padding;
				float x = getWidth() - (getWidth() + width) * (now - item.time) / DURATION;
				if (x + width < 0) {
					it.remove();
					rowIt.remove();
					continue;
				}
				int rowCount = Math.max(1, (int) (getHeight() / lineHeight));
				drawItem(canvas, item, x + item.padding, (row % rowCount) * lineHeight + item.padding);
			}
			more = !items.isEmpty();
		}
		if (showFps) {
			long frame = SystemClock.uptimeMillis();
			paint.setTextSize(24);
			paint.setColor(Color.RED);
			canvas.drawText("fps " + (frame > lastFrame ? 1000 / (frame - lastFrame) : 0), 10, getHeight() - 10, paint);
			lastFrame = frame;
		}
		if (more) {
			postInvalidateOnAnimation();
		}
	}

	private float measure(BaseDanmaku item) {
		if (item.textWithDrawable == null) {
			return item.text != null ? paint.measureText(item.text) : 0;
		}
		float width = 0;
		for (Object part : item.textWithDrawable) {
			if (part instanceof Bitmap) {
				Bitmap bitmap = (Bitmap) part;
				width += bitmap.getWidth() * item.textSize / Math.max(1, bitmap.getHeight());
			} else {
				width += paint.measureText(String.valueOf(part));
			}
		}
		return width;
	}

	private void drawItem(Canvas canvas, BaseDanmaku item, float x, float top) {
		paint.setColor(item.textColor);
		if (DanmakuGlobalConfig.DEFAULT.danmakuStyle == 0) {
			paint.setShadowLayer(DanmakuGlobalConfig.DEFAULT.styleValue, 0, 0, item.textShadowColor);
		}
		float baseline = top - paint.ascent();
		List<Object> parts = item.textWithDrawable;
		if (parts == null) {
			parts = new ArrayList<Object>();
			parts.add(item.text != null ? item.text : "");
		}
		for (Object part : parts) {
			if (part instanceof Bitmap) {
				Bitmap bitmap = (Bitmap) part;
				float w = bitmap.getWidth() * item.textSize / Math.max(1, bitmap.getHeight());
				canvas.drawBitmap(bitmap, null, new RectF(x, top, x + w, top + item.textSize), null);
				x += w;
			} else {
				String text = String.valueOf(part);
				canvas.drawText(text, x, baseline, paint);
				x += paint.measureText(text);
			}
		}
		paint.clearShadowLayer();
	}
}
