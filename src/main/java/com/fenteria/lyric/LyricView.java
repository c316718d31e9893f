/*
 * Shows the current lyric line through the normal View draw pass, with the same iLyricView API as
 * the surface version. Setters pass values to the LyricDrawController and, when it reports a
 * change, call postInvalidate, which may be called off the UI thread and leads to onDraw on it.
 * Scale is stored, then applied by posting this view itself as a Runnable.
 */
package com.fenteria.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public final class LyricView extends View implements iLyricView, Runnable {

	private final LyricDrawController drawController = new LyricDrawController();

	private float scale = 1;

	public LyricView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LyricView(Context context) {
		super(context);
		init();
	}

	private void init() {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawController.draw(this, canvas);
	}

	@Override
	public void setCurrentTime(long time) {
		if (drawController.setCurrentTime(time)) {
			postInvalidate();
		}
	}

	@Override
	public void setSentence(Sentence sentence) {
		if (drawController.setSentence(sentence)) {
			this.postInvalidate();
		}
	}

	public void setLyricSize(int size) {
		if (drawController.setLyricSize(size)) {
			this.postInvalidate();
		}
	}

	public void setGravity(int gravity) {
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

	public void setScale(float scale) {
		this.scale = scale;
		// Queues run() on the UI thread, which applies the latest stored scale to both axes.
		this.post(this);
	}

	@Override
	public void run() {
		setScaleX(scale);
		setScaleY(scale);
	}

	@Override
	public float getScale() {
		return scale;
	}

	@Override
	public LyricDrawController getDrawController() {
		return drawController;
	}

	/**
	 * Left empty: a plain View has no separate surface whose stacking order could change.
	 */
	@Override
	public void setIsDrawOnTop(boolean isZOrderOnTop) {
		
	}

}
