/*
 * Adapter for a scrolling list of sentences, with one LyricView per row and recycled rows reused.
 * Changes to text size, row height or draw-on-top refresh the list only when the value really
 * changes. setCurrentTime just stores the time for rows that are bound later.
 */
package com.fenteria.lyric;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.obtazo.library.abs.AbsAdapter;

public final class LyricAdapter extends AbsAdapter<Sentence> {
    private boolean isDrawOnTop = true;
    private int lyricSize;
    private long currentTime;
    /**
     * One params object is shared by every row, so setLyricViewHeight resizes all rows at once.
     */
    private final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LyricView lyricView;
        if (convertView == null) {
            lyricView = new LyricView(parent.getContext());
            lyricView.setLayoutParams(params);
        } else {
            lyricView = (LyricView) convertView;
        }
        lyricView.setIsDrawOnTop(isDrawOnTop);
        Sentence t = getItem(position);
        lyricView.setSentence(t);
        lyricView.setCurrentTime(currentTime);
        lyricView.setPosition(position);
        if (lyricSize > 0) {
            lyricView.setLyricSize(lyricSize);
        }
        return lyricView;
    }
    
    public void setLyricSize(int lyricSize) {
        if (this.lyricSize != lyricSize) {
            this.lyricSize = lyricSize;
            notifyDataSetChanged();
        }
    }
    
    public void setLyricViewHeight(int height) {
        if (params.height != height) {
            params.height = height;
            notifyDataSetChanged();
        }
    }

    /**
     * Doesn't refresh the list; visible rows pick up the time only when they are bound again.
     */
    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }
    
    public void setisDrawOnTop(boolean isDrawOnTop) {
        if (this.isDrawOnTop != isDrawOnTop) {
            this.isDrawOnTop = isDrawOnTop;
            notifyDataSetChanged();
        }
    }
}
