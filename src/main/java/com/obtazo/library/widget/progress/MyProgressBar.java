/*
 * Draws a loading spinner onto a Canvas the caller supplies, rather than acting as a View. The
 * constructor picks the drawable: the platform ProgressBar's indeterminate drawable when the
 * static res is 0, otherwise the drawable resource res. startAnimation and stopAnimation toggle
 * isStart, and draw() does nothing while it is false. Animatable drawables are started once and
 * drawn as they are; any other drawable is rotated about its centre by the time elapsed since its
 * first frame.
 */
package com.obtazo.library.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import com.obtazo.library.R;
import com.obtazo.library.util.DipUtil;

/**
 * 进度条
 **/

public final class MyProgressBar {
    private Drawable mIndeterminateDrawable;
    /**
     * Milliseconds per full turn for rotated drawables; it is a divisor in draw(), so it must be
     * positive.
     */
    private int duration = 1000;
    //锚点
    private int px,py;
    /**
     * Offset added to the x and y passed to draw().
     */
    private int left,top;
    private boolean isStart;
    /**
     * -1 means the first frame since startAnimation has not been drawn yet.
     */
    private long startTime;
    /**
     * Cleared once draw() has called start(), so an Animatable is started only once per
     * startAnimation call.
     */
    private boolean mShouldStartAnimationDrawable;
    private boolean isAnimationDrawable;
    private int width,height;
    /**
     * Static and shared by every instance; it must be set before construction to take effect.
     */
    public static int res;

    public static void setRes(int res) {
        MyProgressBar.res = res;
    }

    public MyProgressBar(Context context) {
        this(context,0,0);
    }
    public MyProgressBar(Context context, int ww, int hh) {
        if(ww==0||hh==0) {
            // If either size is zero, both become 40 dip, so a request of 0 by 60 gives a 40 dip
            // square.
            ww = hh = DipUtil.getIntDip(40f);
        }
        width = ww;
        height = hh;
        // Rotation pivot at the centre; the shift halves the size, so a width of 81 gives 40.
        px = ww>>1;
        py = hh>>1;
        if (0 == res) {
            ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            mIndeterminateDrawable = progressBar.getIndeterminateDrawable();
            mIndeterminateDrawable.setBounds(0, 0, ww, hh);
        } else {
            mIndeterminateDrawable = context.getResources().getDrawable(res);
            mIndeterminateDrawable.setBounds(0, 0, ww, hh);
        }
    }

    public void startAnimation() {
        if (mIndeterminateDrawable instanceof Animatable) {
            isAnimationDrawable = mShouldStartAnimationDrawable = true;
        } else {
            isAnimationDrawable = false;
        }
        // The clock is reset only when stopped, so repeated calls do not restart the rotation.
        if(!isStart) {
            startTime = -1;
            isStart = true;
        }
    }

    public void stopAnimation() {
        isStart = false;
    }

    public void draw(Canvas canvas, int x, int y) {
        if(!isStart) {
            return;
        }
        Drawable d = mIndeterminateDrawable;
        if (d != null) {
            canvas.save();
            // Moves the origin so bounds set at 0,0 land at left + x, top + y.
            canvas.translate(left + x, top + y);
            if (isAnimationDrawable) {
                if (mShouldStartAnimationDrawable && d instanceof Animatable) {
                    ((Animatable) d).start();
                    mShouldStartAnimationDrawable = false;
                }
                d.draw(canvas);
            } else {
                // The first frame records the start time and draws without rotation.
                if(-1==startTime) {
                    startTime = System.currentTimeMillis();
                    d.draw(canvas);
                } else {
                    long diff = System.currentTimeMillis() - startTime;
                    // Integer degrees into the current turn: with duration 1000 and diff 2250, 250
                    // * 360 / 1000 gives 90.
                    long delta = ((diff % duration) * 360) / duration;
                    canvas.rotate(delta,px,py);
                    d.draw(canvas);
                }

            }
            // Undoes both the translate and the rotate so the caller's canvas is unchanged.
            canvas.restore();
        }
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean isStart() {
        return isStart;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
