/*
 * ImageView that redraws its image as a circle or rounded rectangle with an optional stroke,
 * centre-cropped to the view size. Each setter stores the source in bitmapRes and clears the
 * processed bitmap; the cut runs at once if the view already has a size, otherwise in
 * onSizeChanged. createCircleImage paints a mask shape, composites the source into it with SRC_IN
 * and adds the stroke, and on its first run it also rounds the foreground drawable, rebuilding
 * each state of a StateListDrawable through reflection.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtazo.library.R;
import com.obtazo.library.util.CanvasUtil;

import java.lang.reflect.Method;

/**
 * 可指定圆角及描边颜色，描边大小
 *
 */
public final class RoundImageView extends ForegroundImageView {

    private int roundWidth = 5; // 圆角宽（默认5dp）
    private int roundHeight = 5; // 圆角高（默认5dp）
    /**
     * Pixels inset from every edge for image and shape, and the width of the stroke line; 0 means
     * no stroke.
     */
    private int strokeWidth;// 描边的厚度
    /**
     * 0 falls back to white when a stroke is drawn.
     */
    private int strokeColor;// 描边的颜色
    /**
     * Rounded result for the current size; null means bitmapRes still needs cutting.
     */
    private Bitmap bitmap;
    private Bitmap bitmapRes;
    /**
     * Set after the first cut so the foreground is rounded only once, at the first size.
     */
    private boolean hasForegroundSet;

    public RoundImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * With attributes, missing corner sizes become -1 rather than the 5dp default; without them, 5
     * is scaled by density, e.g. 15px at density 3.
     */
    private void init(Context context, AttributeSet attrs) {
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (null != attrs) {
            TypedArray attributes = context.obtainStyledAttributes(attrs,
                    R.styleable.RoundImageView);
            roundWidth = attributes.getDimensionPixelSize(
                    R.styleable.RoundImageView_roundWidth, -1);
            roundHeight = attributes.getDimensionPixelSize(
                    R.styleable.RoundImageView_roundHeight, -1);
            strokeWidth = attributes.getDimensionPixelSize(
                    R.styleable.RoundImageView_strokeWidth, strokeWidth);
            strokeColor = attributes.getColor(
                    R.styleable.RoundImageView_strokeColor, strokeColor);
            attributes.recycle();
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            roundWidth = (int) (roundWidth * density);
            roundHeight = (int) (roundHeight * density);
        }
    }

    /**
     * Any id not above 0 clears the image.
     */
    @Override
    public void setImageResource(int resId) {
        bitmap = null;
        if (resId > 0) {
            bitmapRes = BitmapFactory.decodeResource(getResources(), resId);
            if (getWidth() > 0 && getHeight() > 0) {
                cutRoundImage(getWidth(), getHeight());
            }
        } else {
            bitmapRes = null;
            super.setImageDrawable(null);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        bitmap = null;
        if (drawable != null) {
            // Only a BitmapDrawable is accepted; the cast throws for other types.
            bitmapRes = ((BitmapDrawable) drawable).getBitmap();
            if (getWidth() > 0 && getHeight() > 0) {
                cutRoundImage(getWidth(), getHeight());
            }
        } else {
            bitmapRes = null;
            super.setImageDrawable(null);
        }
    }

    /**
     * Passing the same bitmap again does nothing, so it is not reprocessed.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bitmapRes != bm) {
            bitmapRes = bm;
            bitmap = null;
            if (bitmapRes != null) {
                if (getWidth() > 0 && getHeight() > 0) {
                    cutRoundImage(getWidth(), getHeight());
                }
            } else {
                super.setImageDrawable(null);
            }
        }
    }

    /**
     * Calls super.setImageDrawable so the result bypasses this class's own setter and is not taken
     * as a new source.
     */
    public void cutRoundImage(int mWidth, int mHeight) {
        bitmap = createCircleImage(bitmapRes, mWidth, mHeight, true);
        super.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Cuts a source that was set before the view had a size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            if (bitmapRes != null && bitmap == null) {
                cutRoundImage(w, h);
            }
        }
    }

    /**
     * A perfect circle needs a square view and both corner sizes equal to half the width, e.g.
     * 100x100 with corners 50; any other case draws a rounded rectangle inset by the stroke.
     */
    private Bitmap createCircleImage(Bitmap source, int width, int height,
                                     boolean drawStroke) {
        int radius = (width >> 1);
        boolean isPerfectCircle = (width == height && roundWidth == roundHeight && roundWidth == radius);
        // 减去描边宽度（不然会画到外框）
        radius -= strokeWidth;
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rect = null;
        if (isPerfectCircle) {
            int center = width >> 1;
            canvas.drawCircle(center, center, radius, paint);
        } else {
            rect = new RectF(strokeWidth,
                    strokeWidth, width - strokeWidth, height
                    - strokeWidth);
            canvas.drawRoundRect(rect, roundWidth - strokeWidth, roundHeight
                    - strokeWidth, paint);
        }
        // SRC_IN keeps source pixels only where the mask shape was drawn, which makes the image
        // round.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        drawBitmap(source, strokeWidth, canvas, paint);
        if (drawStroke && strokeWidth > 0) { // 画描边
            if (strokeColor != 0) {
                paint.setColor(strokeColor);
            } else { // 未设置颜色时,使用白色
                paint.setColor(Color.WHITE);
            }
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is drawn normally over the result, on the same inset outline.
            paint.setXfermode(null);
            if (isPerfectCircle) {
                int center = width >> 1;
                canvas.drawCircle(center, center, radius, paint);
            } else {
                canvas.drawRoundRect(rect, roundWidth - strokeWidth, roundHeight
                        - strokeWidth, paint);
            }
        }
        if (!hasForegroundSet) {
            hasForegroundSet = true;
            setRoundForeground(isPerfectCircle, width, height, radius);

        }
        return target;
    }

    /**
     * Foreground bitmaps are made at the view size and cut with the same shape and radius as the
     * image; a state list keeps its state sets and fade durations.
     */
    private void setRoundForeground(boolean isPerfectCircle, int width, int height, int radius) {
        // 处理自定义Foreground
        Drawable drawable = getForegroundDrawable();
        if (drawable != null) {
            if (drawable instanceof StateListDrawable) { // 多状态图
                StateListDrawable oldDrawable = (StateListDrawable) drawable;
                int stateCount = getStateCount(oldDrawable);
                StateListDrawable newDrawable = new StateListDrawable();
                for (int i = 0; i < stateCount; i++) {
                    int[] stateSet = getStateSet(oldDrawable, i);
                    Drawable child = getStateDrawable(oldDrawable, i);
                    if (child == null) {
                        newDrawable.addState(stateSet, null);
                    } else {
                        Bitmap bitmap = CanvasUtil.drawabletoBitmap(
                                child, width, height);
                        bitmap = createCircleBitmap(bitmap, isPerfectCircle,
                                width, height, radius);
                        Drawable d = new BitmapDrawable(getResources(), bitmap);
                        newDrawable.addState(stateSet, d);
                    }
                }
                DrawableContainer.DrawableContainerState containerState = (DrawableContainer.DrawableContainerState) oldDrawable
                        .getConstantState();
                newDrawable.setExitFadeDuration(containerState
                        .getExitFadeDuration());
                newDrawable.setEnterFadeDuration(containerState
                        .getEnterFadeDuration());
                setForegroundDrawable(newDrawable);
            } else {
                Bitmap bitmap = CanvasUtil.drawabletoBitmap(drawable, width,
                        height);
                bitmap = createCircleBitmap(bitmap, isPerfectCircle, width, height,
                        radius);
                setForegroundBitmap(bitmap);
            }
        }
    }

    /**
     * Looks the method up by name and calls it; any failure prints the trace and returns 0, so no
     * states are copied.
     */
    private int getStateCount(StateListDrawable drawable) {
        int result = 0;
        Class<StateListDrawable> clz = StateListDrawable.class;
        try {
            Method getStateCount = clz.getMethod("getStateCount");
            getStateCount.setAccessible(true);
            result = (Integer) getStateCount.invoke(drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same lookup by name; returns null on any failure.
     */
    private int[] getStateSet(StateListDrawable drawable, int index) {
        int[] result = null;
        Class<StateListDrawable> clz = StateListDrawable.class;
        try {
            Method getStateSet = clz.getMethod("getStateSet", int.class);
            getStateSet.setAccessible(true);
            result = (int[]) getStateSet.invoke(drawable, index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null on any failure, and that state is then added with no drawable.
     */
    private Drawable getStateDrawable(StateListDrawable drawable, int index) {
        Drawable result = null;
        Class<StateListDrawable> clz = StateListDrawable.class;
        try {
            Method getStateDrawable = clz.getMethod("getStateDrawable",
                    int.class);
            getStateDrawable.setAccessible(true);
            result = (Drawable) getStateDrawable.invoke(drawable, index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same mask and SRC_IN steps as createCircleImage, but with no stroke and no foreground
     * handling.
     */
    private Bitmap createCircleBitmap(Bitmap source, boolean isPerfectCircle,
                                      int width, int height, int radius) {
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (isPerfectCircle) {
            int center = width >> 1;
            canvas.drawCircle(center, center, radius, paint);
        } else {
            RectF rectF = new RectF(strokeWidth,
                    strokeWidth, width - strokeWidth, height
                    - strokeWidth);
            canvas.drawRoundRect(rectF, roundWidth - strokeWidth, roundHeight
                    - strokeWidth, paint);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        drawBitmap(source, strokeWidth, canvas, paint);
        return target;
    }

    /**
     * Centre-crops the source to the canvas aspect ratio. rate compares the ratios: canvas 200x100
     * and bitmap 100x100 give rate 2, so the height is cropped to 100 / 2 = 50 rows starting at
     * (100 - 50) >> 1 = 25.
     */
    private void drawBitmap(Bitmap source, int strokeWidth, Canvas canvas,
                            Paint paint) {
        Rect destRect = new Rect(strokeWidth, strokeWidth, canvas.getWidth()
                - strokeWidth, canvas.getHeight() - strokeWidth);
        int bmWidth = source.getWidth();
        int bmHeight = source.getHeight();
        float rate_canvas = (float) canvas.getWidth() / canvas.getHeight();
        float rate_bitmap = (float) bmWidth / bmHeight;
        float rate = rate_canvas / rate_bitmap;
        Rect srcRect = null;
        // Between 0.9 and 1.1 srcRect stays null and the whole bitmap is drawn, slightly
        // stretched.
        if (rate >= 1.1f || rate <= 0.9f) { // 比率接近1.0时,绘制全部,防止误差导致1像素的偏差过大
            if (rate > 1f) { // 高>宽 居中绘制高
                int temp_height = (int) (bmWidth / rate_canvas);
                int yOffset = (bmHeight - temp_height) >> 1;
                srcRect = new Rect(0, yOffset, bmWidth, yOffset
                        + temp_height);
            } else {
                int temp_width = (int) (bmHeight * rate_canvas);
                int xOffset = (bmWidth - temp_width) >> 1;
                srcRect = new Rect(xOffset, 0, xOffset + temp_width, bmHeight);
            }
        }
        canvas.drawBitmap(source, srcRect, destRect, paint);
    }

}
