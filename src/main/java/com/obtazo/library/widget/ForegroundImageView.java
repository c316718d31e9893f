/*
 * Draws an extra drawable over the ImageView's picture and falls back to a button foreground
 * selector when the foreground attribute is absent. configureBounds sizes the foreground to the
 * image's intrinsic size or to the content area, and it runs again whenever the frame or image
 * matrix changes. onDraw paints the foreground with the same padding offset and draw matrix that
 * ImageView uses for its image, which it reads by reflection, so the two line up. Drawable
 * callbacks, state and visibility are passed on so that stateful or animated foregrounds react to
 * presses and redraw.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.library.R;

import java.lang.reflect.Field;

public class ForegroundImageView extends ImageView {

    /**
     * Changed through setForegroundDrawable, which keeps its callback and bounds in step with this
     * view.
     */
    protected Drawable foregroundDrawable;

    public ForegroundImageView(Context context) {
        super(context);
        init(null);
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ForegroundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Drawable drawable = null;
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.ForegroundImageView);
            // The hasValue check separates an absent attribute from one that resolves to no
            // drawable; both end with the default selector below.
            if (typedArray.hasValue(R.styleable.ForegroundImageView_foreground)) {
                drawable = typedArray.getDrawable(R.styleable.ForegroundImageView_foreground);
            }
            typedArray.recycle();
        }
        if (drawable == null) {
            drawable = getResources().getDrawable(R.drawable.selector_button_foreground);
        }
        setForegroundDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (foregroundDrawable != null) {
            Drawable mDrawable = getDrawable();
            // Nothing is drawn over an empty ImageView or over an image whose intrinsic width or
            // height is zero.
            if (mDrawable != null) {
                if (mDrawable.getIntrinsicWidth() != 0
                        && mDrawable.getIntrinsicHeight() != 0) {
                    Matrix mDrawMatrix = null;

                    // 通过反射读取ImageView私有的绘制矩阵，使前景与图片对齐
                    try {
                        // Reflection failures are printed and leave mDrawMatrix null, so the
                        // foreground is then drawn with only the padding offset.
                        Field mDrawMatrixField = ImageView.class
                                .getDeclaredField("mDrawMatrix");
                        mDrawMatrixField.setAccessible(true);
                        try {
                            mDrawMatrix = (Matrix) mDrawMatrixField.get(this);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    } catch (NoSuchFieldException e1) {
                        e1.printStackTrace();
                    }
                    // With no matrix and no top or left padding, the canvas is already in content
                    // coordinates and the foreground is drawn as is.
                    if (mDrawMatrix == null && getPaddingTop() == 0
                            && getPaddingLeft() == 0) {
                        foregroundDrawable.draw(canvas);
                    } else {
                        // The save count is taken first so that restoreToCount undoes both the
                        // translate and the matrix before anything else draws.
                        int saveCount = canvas.getSaveCount();
                        canvas.save();

                        canvas.translate(getPaddingLeft(), getPaddingTop());

                        // The matrix maps intrinsic-size bounds onto the scaled image; e.g. under
                        // a matrix scaling by 2, bounds of 100x100 cover the 200x200 area the
                        // image occupies.
                        if (mDrawMatrix != null) {
                            canvas.concat(mDrawMatrix);

                        }
                        foregroundDrawable.draw(canvas);

                        canvas.restoreToCount(saveCount);
                    }
                }
            }
        }
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // A null matrix counts as identity, so passing null over an identity matrix, or a matrix
        // equal to the current one, does nothing.
        Matrix mMatrix = getImageMatrix();
        boolean needUpdate = (matrix == null && !mMatrix.isIdentity())
                || (matrix != null && !mMatrix.equals(matrix));
        if (needUpdate) {
            super.setImageMatrix(matrix);
            // Bounds are recomputed after super has applied the new matrix.
            configureBounds();
            invalidate();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The new frame changes the content area that FIT_XY and size-less foregrounds are bounded
        // by.
        boolean changed = super.setFrame(l, t, r, b);
        configureBounds();
        return changed;
    }

    private void configureBounds() {
        if (foregroundDrawable != null) {
            Drawable mDrawable = getDrawable();
            if (mDrawable != null) {
                int dwidth = mDrawable.getIntrinsicWidth();
                int dheight = mDrawable.getIntrinsicHeight();

                int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
                int vheight = getHeight() - getPaddingTop()
                        - getPaddingBottom();

                // Size-less drawables and FIT_XY, which stretches the image over the content area,
                // give the content area; e.g. a 200x100 view with 10 px padding all round gives
                // bounds 0,0,180,80. Otherwise the foreground takes the intrinsic size and the
                // draw matrix places it.
                if (dwidth <= 0 || dheight <= 0
                        || ImageView.ScaleType.FIT_XY == getScaleType()) {
                    foregroundDrawable.setBounds(0, 0, vwidth, vheight);
                } else {
                    foregroundDrawable.setBounds(0, 0, dwidth, dheight);
                }
            }
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable dr) {
        // Recognising the foreground lets its invalidateSelf and scheduled animation frames reach
        // this view.
        return foregroundDrawable == dr || super.verifyDrawable(dr);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foregroundDrawable != null) {
            foregroundDrawable.jumpToCurrentState();
        }
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        // A change in the foreground redraws the whole view.
        if (dr == foregroundDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(dr);
        }
    }

    public void setForegroundColor(int color) {
        // An existing ColorDrawable is recoloured in place instead of being replaced.
        if (foregroundDrawable instanceof ColorDrawable) {
            ((ColorDrawable) foregroundDrawable).setColor(color);
        } else {
            ColorDrawable drawable = new ColorDrawable(color);
            setForegroundDrawable(drawable);
        }
    }

    public void setForegroundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            setForegroundDrawable(null);
        } else {
            setForegroundDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }

    public void setForegroundDrawable(Drawable drawable) {
        // Setting the same drawable again does nothing; the old one is detached and its scheduled
        // callbacks are cancelled so it no longer invalidates this view.
        if (drawable != this.foregroundDrawable) {
            if (this.foregroundDrawable != null) {
                foregroundDrawable.setCallback(null);
                unscheduleDrawable(foregroundDrawable);
            }

            this.foregroundDrawable = drawable;

            if (foregroundDrawable != null) {
                foregroundDrawable.setCallback(this);
                configureBounds();
            }
            invalidate();
        }
    }

    public void setForegroundResource(int resid) {
        setForegroundDrawable(getResources().getDrawable(resid));
    }

    public Drawable getForegroundDrawable() {
        return foregroundDrawable;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable d = foregroundDrawable;
        // Passing this view's pressed, focused and other states lets a selector foreground change
        // with touches.
        if (d != null && d.isStateful()) {
            d.setState(getDrawableState());
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (foregroundDrawable != null) {
            // The false argument asks the drawable not to restart its animation.
            foregroundDrawable.setVisible(visibility == View.VISIBLE, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (foregroundDrawable != null) {
            foregroundDrawable.setVisible(getVisibility() == View.VISIBLE, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (foregroundDrawable != null) {
            // Detaching marks the foreground not visible so animated drawables can stop.
            foregroundDrawable.setVisible(false, false);
        }
    }

}
