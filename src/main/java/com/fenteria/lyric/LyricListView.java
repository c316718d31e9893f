/*
 * Shows lyric sentences as rows of a ListView and scrolls so the current sentence stays in view as
 * playback time advances. setCurrentTime passes the time to the internal adapter and to each
 * visible row. It rescales rows by their distance from the top, works out the current sentence,
 * and then either jumps to it or scrolls smoothly. Before a sentence starts it can draw a
 * countdown of icons in onDraw, turning drawing on and off through setWillNotDraw. rend stores a
 * new lyric, and initLyric lays it out once the view has a width, sets the adapter list and
 * replays the stored time. currentPosition is shared between the posted scroll Runnables, which
 * read it when they run on the UI thread.
 */
package com.fenteria.lyric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * <h1>LyricListView</h1>
 * <p/>
 * <br>
 * list 实现的View模式<br>
 * 好处是可以支持滑动<br>
 * <br>
 * </p>
 */
public final class LyricListView extends ListView implements LyricRender, AbsListView.OnScrollListener {
    /**
     * The only adapter this list ever holds; setAdapter rejects any other.
     */
    private final LyricAdapter adapter = new LyricAdapter();
    private Lyric lyric;
    private long currentTime;
    private int currentPosition;
    private boolean isInitted;
    /**
     * Kept in step with the view's own flag by the setWillNotDraw override.
     */
    private boolean isWillNotDraw;
    private final Paint paint = new Paint();
    private int lyricSize;

    private Bitmap localBitmap;
    /**
     * Whole seconds until the current sentence starts; while it is above 0, onDraw draws that many
     * icons.
     */
    private int preperSecond;
    private int top;
    private int left;

    public LyricListView(Context context) {
        super(context);
        init();

    }

    public LyricListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LyricListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setEnabled(false);
        setVerticalScrollBarEnabled(false);
        setDivider(null);
        setDividerHeight(0);
        setFadingEdgeLength(0);
        setCacheColorHint(Color.TRANSPARENT);
        setSelector(R.color.transparent);
        // Drawing starts off, so onDraw is skipped until a countdown is due.
        setWillNotDraw(true);
        setFocusable(false);
        setItemsCanFocus(false);
        setOnScrollListener(this);
        super.setAdapter(adapter);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only null is accepted, and it detaches the internal adapter.
        if (adapter != null)
            throw new RuntimeException("不支持此方法");
        super.setAdapter(null);
    }

    @Override
    public void setCurrentTime(final long currentTime) {
        // Negative times are ignored.
        if (currentTime >= 0) {
            adapter.setCurrentTime(currentTime);
            // setLyricPosition compares the new time with the previous this.currentTime, so it
            // must run before the field is updated.
            setLyricPosition(currentTime);
            this.currentTime = currentTime;

            int position = currentPosition;
            final Lyric lyric = this.lyric;
            if (lyric != null && position < lyric.getSentences().size()) {
                long startTimestamp = lyric.getSentences().get(position).getTimestamp();
                // A countdown is considered for the first sentence, for a start at least 6 s away,
                // or while one is already running. Integer division truncates, so 3500 ms gives 3.
                if (position == 0 || startTimestamp - currentTime >= 6000 || preperSecond > 0) {
                    preperSecond = (int) ((startTimestamp - currentTime) / 1000);
                    // With 4 s or less to go the view redraws; if drawing is off, it is turned on
                    // from the UI thread only while the view is visible.
                    if (preperSecond <= 4) {
                        //刷新 绘制预备
                        if (!isWillNotDraw) {
                            postInvalidate();
                        } else {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getVisibility() == View.VISIBLE) {
                                        setWillNotDraw(false);
                                    } else {
                                        isWillNotDraw = true;
                                        setWillNotDraw(true);
                                    }
                                    invalidate();
                                }
                            });
                        }
                        // Returning here keeps drawing on; every other path falls through and
                        // switches it off.
                        return;
                    }
                }
            }

            if (!isWillNotDraw) {
                // The flag is set at once, so repeated calls before the post runs do not queue
                // more Runnables.
                isWillNotDraw = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        setWillNotDraw(true);
                    }
                });
            }
        }
    }

    private void setLyricPosition(long currentTime) {
        if (lyric != null) {
            int newPosition = currentPosition;
            for (int index = 0; index < getChildCount(); index++) {
                iLyricView scroll = (iLyricView) getChildAt(index);
                if (scroll != null) {
                    // 计算每行歌词大小
                    float scale = (float) 0.5 + 0.05f + (float) (getHeight() - Math.abs(scroll.getTop())) / (getHeight() << 1);
                    if (scale < 0.8) {
                        scale = (float) 0.8;
                    } else if (scale > 1) {
                        scale = 1;
                    }
                    if (scroll.getScale() != scale) {
                        scroll.setScale(scale);
                    }
                    scroll.setCurrentTime(currentTime);
                    // Rows are checked from top to bottom, so the last ended row decides the next
                    // position.
                    if (scroll.isSentenceEnd()) {
                        newPosition = scroll.getPosition() + 1;
                    }
                }
            }

            // At time zero the list jumps back to the first row unless it already sits at the top.
            if (currentTime == 0) {
                if (getChildCount() > 0) {
                    iLyricView scroll = (iLyricView) getChildAt(0);
                    if (scroll.getPosition() != 0 || scroll.getTop() != 0) {
                        currentPosition = 0;
                        removeCallbacks(smoothScrollToPositionFromTopRunnable);
                        post(setSelectionRunnable);
                    }

                }
            } else if (currentTime < this.currentTime) {
                // 如果是在对应时间点之前
                int index = 0;
                int position = newPosition;
                for (Sentence s : lyric.getSentences()) {
                    if (s.getTimeEnd() > 0) {
                        if (currentTime <= s.getTimeEnd()) {
                            position = index;
                            break;
                        }
                    }
                    index++;
                }
                if (currentPosition != position) {
                    currentPosition = position;
                    removeCallbacks(smoothScrollToPositionFromTopRunnable);
                    post(setSelectionRunnable);
                }
            } else if (newPosition > currentPosition) {
                List<Sentence> sentences = lyric.getSentences();
                int position = newPosition;
                while (position < sentences.size()) {
                    if (currentTime < sentences.get(position).getTimeEnd()) {
                        break;
                    }
                    position++;
                }

                // 跳过了两行以上
                if (position - currentPosition > 2) {
                    currentPosition = position;
                    removeCallbacks(smoothScrollToPositionFromTopRunnable);
                    post(setSelectionRunnable);
                } else {
                    currentPosition = position;
                    post(smoothScrollToPositionFromTopRunnable);
                }
            } else if (newPosition < currentPosition) {
                currentPosition = newPosition;
                removeCallbacks(smoothScrollToPositionFromTopRunnable);
                post(setSelectionRunnable);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (preperSecond > 0) {
            if (localBitmap == null) {
                // The icon is loaded on first use and centred as if six icons were shown. Example:
                // width 600 and icon 40 give left = (600 - 240) >> 1 = 180.
                BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.record_img_stop);
                localBitmap = drawable.getBitmap();
                if (localBitmap != null) {
                    left = (getWidth() - (6 * localBitmap.getWidth())) >> 1;
                }
            }

            if (localBitmap != null) {
                for (int index = 0; index < preperSecond; index++) {
                    // Icons are spaced 1.5 icon widths apart, so with a 40 px icon they sit at
                    // 180, 240, 300 and 360.
                    canvas.drawBitmap(localBitmap, left + (int) (index * localBitmap.getWidth() * 1.5), top, null);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops with the first visible row more than one row above the current one,
        // and the list is not at its end, the list scrolls back to the current row.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && getFirstVisiblePosition() + 1 < currentPosition
                && getFirstVisiblePosition() + getChildCount() < getCount()) {
            smoothScrollToPositionFromTop(currentPosition, 0, 400);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void rend(Lyric lyric) {
        // A null lyric clears the adapter later on the UI thread, and only when it holds rows.
        if (lyric == null) {
            if (!adapter.isEmpty()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clear();
                    }
                });
            }
        } else if (this.lyric != lyric) {
            // A new lyric resets state; layout is posted only once the view has a width, and
            // otherwise it comes later through onSizeChanged and setLyricSize.
            isInitted = false;
            currentPosition = 0;
            currentTime = 0;
            if (getWidth() > 0) {// 如果已经完成布局
                post(new Runnable() {
                    @Override
                    public void run() {
                        initLyric();
                    }
                });
            }
        }

        // Assigned after the post is queued; the posted initLyric reads this.lyric when it runs,
        // so it sees the new lyric.
        this.lyric = lyric;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            isInitted = false;
            // Each row is half the view height and the text a third of it; both reset the layout
            // through setLyricSize.
            setLyricViewHeight(h >> 1);
            setLyricSize(h / 3);
        }
        // Centres the icons again for the new width.
        if(localBitmap != null) {
            left = (w - (6 * localBitmap.getWidth())) >> 1;
        }

    }

    public void setLyricViewHeight(int height) {
        adapter.setLyricViewHeight(height);
    }

    public void setLyricSize(int lyricSize) {
        if (this.lyricSize != lyricSize) {
            adapter.setLyricSize(lyricSize);
            paint.setTextSize(lyricSize);
            // Clearing the flag makes initLyric lay out again with the new text size; initLyric
            // does nothing without a lyric or a width.
            isInitted = false;
            // 重置歌词尺寸
            initLyric();
        }
    }

    private void initLyric() {
        final Lyric lyric = this.lyric;
        // The flag makes layout run once per lyric or size change; checkLyric gets the paint with
        // the current text size.
        if (lyric != null && !isInitted && getWidth() > 0) {
            isInitted = true;
            LyricController.checkLyric(lyric, paint, this);
            adapter.setList(lyric.getSentences());
            post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the stored time is replayed only after the adapter has received
                    // its rows.
                    setCurrentTime(currentTime);
                }
            });
        }
    }

    @Override
    public void setWillNotDraw(boolean willNotDraw) {
        isWillNotDraw = willNotDraw;
        super.setWillNotDraw(willNotDraw);
    }

    /**
     * Jumps straight to whatever currentPosition is when the Runnable runs.
     */
    private final Runnable setSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            setSelection(currentPosition);
        }
    };
    private final Runnable smoothScrollToPositionFromTopRunnable = new Runnable() {
        @Override
        public void run() {
            // Scrolls over 400 ms, then sets the selection after the same delay so the row ends
            // exactly at the top.
            smoothScrollToPositionFromTop(currentPosition, 0, 400);
            postDelayed(setSelectionRunnable, 400);
        }
    };

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setIsDrawOnTop(boolean isDrawOnTop) {
        // Passed on to the adapter, which applies it to the rows.
        adapter.setisDrawOnTop(isDrawOnTop);
    }
}
