/*
 * Displays an image through one shared Matrix: fit() resets it to a centred whole-image fit
 * whenever the image or the view size changes, pinch gestures scale it around the fingers' focus
 * point, and one-finger drags move it while zoomed in. After each scale or drag, applyMatrix
 * shifts the mapped image so it covers the view where it is large enough and stays centred where
 * it is not.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image fits the view and can be zoomed with two fingers (up to 4x the fitted
 * size) and moved with one while zoomed.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	/**
	 * Zoom relative to the fitted size; onScale keeps it within 1 to MAX_ZOOM and fit() resets it
	 * to 1.
	 */
	private float zoom = 1f;
	private float lastX, lastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the step so zoom stays within 1 to 4: at zoom 3 a pinch factor of 2 is
				// cut to 4/3, ending exactly at 4.
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fit();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * Centres the whole image in the view, zoom 1.
	 */
	private void fit() {
		Drawable d = getDrawable();
		// matrix can be null here because ImageView's constructor may set an image from the
		// attributes before this class's field initialisers run.
		if (d == null || matrix == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		zoom = 1f;
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, getWidth(), getHeight()),
				Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Pans only with one finger, no pinch running and zoom above fit; lastX and lastY
				// are updated regardless, so the next move starts without a jump.
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && zoom > 1f) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					applyMatrix();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// When a finger lifts, the other one becomes the reference point so panning
				// doesn't jump: pointer 0 lifting leaves pointer 1, otherwise pointer 0.
				int up = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(up);
				lastY = event.getY(up);
				break;
			default:
				break;
		}
		// Always consumes the event, so the later MOVE and POINTER_UP events of the gesture keep
		// arriving.
		return true;
	}

	/**
	 * Keeps the image covering the view where it can, centred where it is smaller.
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null) {
			// Maps the image bounds through the current matrix to get its rectangle on screen.
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(r);
			matrix.postTranslate(correction(r.left, r.right, getWidth()), correction(r.top, r.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float correction(float start, float end, int size) {
		// Smaller than the view: centre it, e.g. size 100 and image from 60 to 120 gives
		// (100-60)/2-60 = -40, moving it to 20..80; larger: close a gap at the start or end, or
		// leave it if it already covers both.
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
