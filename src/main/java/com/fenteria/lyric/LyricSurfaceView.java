/*
 * Renders the current lyric line onto a translucent surface stacked above the window, drawing
 * through the SurfaceHolder instead of onDraw. Each setter hands its value to the
 * LyricDrawController and repaints at once only when the controller returns true, and only while
 * the surface exists. Scale is stored at once and applied to the view on the UI thread through
 * post.
 */
package com.fenteria.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class LyricSurfaceView extends SurfaceView implements iLyricView,
		SurfaceHolder.Callback {

	/**
	 * Clear-mode paint used to wipe the whole canvas to transparent before each frame.
	 */
	private final Paint paint = new Paint();

	private final LyricDrawController drawController = new LyricDrawController();
	/**
	 * Set and cleared by the surface callbacks; volatile because drawText reads it on whichever
	 * thread calls the setters.
	 */
	private volatile boolean isSurfaceCreated;
	private float scale = 1;

	private SurfaceHolder holder;

	public LyricSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LyricSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LyricSurfaceView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Places the surface above the window; with the TRANSLUCENT format below, pixels left
		// clear stay see-through.
		this.setZOrderOnTop(true);
		setWillNotCacheDrawing(true);
		setDrawingCacheEnabled(false);
		// Nothing is drawn in onDraw; every frame goes through lockCanvas in drawText.
		setWillNotDraw(true);

		PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		paint.setXfermode(mode);

		holder = this.getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(this);
	}

	private void drawText() {
		if (!isSurfaceCreated) {
			return;
		}
		// lockCanvas can return null when the surface is not ready, and then this frame is
		// skipped.
		Canvas canvas = getHolder().lockCanvas();
		if (canvas != null) {
			// Surface buffers keep old pixels, so clearing first stops earlier text from showing
			// under the new frame.
			canvas.drawPaint(paint);
			drawController.draw(this, canvas);
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	public void setCurrentTime(long playTime) {
		if (drawController.setCurrentTime(playTime)) {
			drawText();
		}
	}

	public void setSentence(Sentence sentence) {
		if (drawController.setSentence(sentence)) {
			drawText();
		}
	}

	public void setLyricSize(int size) {
		if (drawController.setLyricSize(size)) {
			drawText();
		}
	}

	public void setGravity(int gravity) {
		// No redraw here; the new gravity appears on the next change that repaints.
		drawController.setGravity(gravity);
	}

	@Override
	public int getPosition() {
		return drawController.getPosition();
	}

	@Override
	public void setPosition(int position) {
		drawController.setPosition(position);
	}

	@Override
	public boolean isSentenceEnd() {
		return drawController.isSentenceEnd();
	}

	@Override
	public boolean isSentenceEnd(Sentence sentence) {
		return drawController.isSentenceEnd(sentence);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isSurfaceCreated = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isSurfaceCreated = false;
	}

	public void setScale(float scale) {
		this.scale = scale;
		// The view scale changes on the UI thread later, while getScale already returns the new
		// value.
		post(new Runnable() {
			@Override
			public void run() {
				setScaleX(LyricSurfaceView.this.scale);
				setScaleY(LyricSurfaceView.this.scale);
			}

		});
	}

	public float getScale() {
		return scale;
	}

	@Override
	public LyricDrawController getDrawController() {
		return drawController;
	}

	@Override
	public void setIsDrawOnTop(boolean isZOrderOnTop) {
		this.setZOrderOnTop(isZOrderOnTop);
	}

}
