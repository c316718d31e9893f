/*
 * Common surface for lyric renderers: setting the lyric, pushing playback time, and the view
 * methods a host uses to place and show them.
 */
package com.fenteria.lyric;

import android.view.View;
import android.view.ViewGroup;

/**
 * <p><h1>LyricRender<h1></p>
 */
public interface LyricRender {
    /**
     * 设置歌词
     *
     * @param lyric
     */
    void rend(Lyric lyric);

    void setCurrentTime(long currentTime);

    void setVisibility(int visibility);

    ViewGroup.LayoutParams getLayoutParams();

    void requestLayout();

    View getView();
    void setIsDrawOnTop(boolean isDrawOnTop);
}
