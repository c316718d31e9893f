/*
 * Shows lyrics two lines at a time in two stacked LyricSurfaceView children: the upper one is
 * left-aligned, the lower one right-aligned, and each holds one sentence. A LyricController hands
 * over the lyric through rend and then calls setCurrentTime on every tick. Once the view has a
 * width, initLyric splits the sentences to that width with LyricController.checkLyric and loads
 * sentences 0 and 1. On a tick, a child whose sentence has ended jumps to the next sentence the
 * other child isn't holding, so the two lines leapfrog. When neither child moves, a countdown of
 * icons is drawn before the coming sentence.
 */
package com.fenteria.lyric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public final class DoubleLinesLyricView extends LinearLayout implements LyricRender {
    private LyricSurfaceView lyricView1, lyricView2;
    private final Paint paint = new Paint();
    private final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
    private Lyric lyric;
    /**
     * Whole seconds left before the awaited sentence starts; onDraw draws this many icons while it
     * is above zero.
     */
    private int preperSecond;
    /**
     * currentPosition is the sentence index loaded most recently into either child, and
     * lastPosition is the one loaded before it; the countdown waits on the sentence at
     * lastPosition.
     */
    private int currentPosition, lastPosition;
    private Bitmap localBitmap;
    /**
     * left centres a row six icons wide and is computed once, with the bitmap; top is never
     * assigned here, so it stays 0.
     */
    private int left, top;
    /**
     * isInitted makes initLyric split the sentences once per lyric and size. isWillNotDraw mirrors
     * the last setWillNotDraw value, so setCurrentTime posts the switch-off only once.
     */
    private boolean isInitted, isWillNotDraw;

	public DoubleLinesLyricView(Context context) {
		super(context);
        init();
	}

	public DoubleLinesLyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
        init();
	}
	
	public DoubleLinesLyricView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init();
	}

    /**
     * Both children share params, which has height 0 and weight 1, so they split the height
     * equally. The paint keeps 50 px text until onSizeChanged sets the size from the height.
     */
    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setWillNotDraw(true);
        lyricView1 = new LyricSurfaceView(getContext());
        lyricView2 = new LyricSurfaceView(getContext());
        lyricView1.setGravity(Gravity.LEFT);
        lyricView2.setGravity(Gravity.RIGHT);
        lyricView1.setLayoutParams(params);
        lyricView2.setLayoutParams(params);
        paint.setTextSize(50);

        addView(lyricView1);
        addView(lyricView2);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            isInitted = false;
            // Text is a third of the height: a 300 px view gives 100 px text. isInitted is reset
            // first so the sentences are split again for the new width.
            setLyricSize(h / 3);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.GONE) {
            //发布一个清理数据到lyricView1和lyricView2
            lyricView1.setCurrentTime(-1);
            lyricView2.setCurrentTime(-1);
        }
    }

    /**
     * Synchronized like initLyric, so resizing and re-splitting can't interleave with a lyric
     * change.
     */
    private synchronized void setLyricSize(int lyricSize) {
        lyricView1.setLyricSize(lyricSize);
        lyricView2.setLyricSize(lyricSize);
        paint.setTextSize(lyricSize);
        initLyric();
    }

	@Override
	public void rend(Lyric lyric) {
        if (lyric != null) {
            if (this.lyric != lyric) {//如果和原来传进来的一样，则不做处理
                this.lyric = lyric;
                isInitted = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        lyricView1.setVisibility(View.VISIBLE);
                        lyricView2.setVisibility(View.VISIBLE);
                    }
                });
                initLyric();
            }
        } else if (this.lyric != null) {
            lyricView1.setSentence(null);
            lyricView2.setSentence(null);
            post(new Runnable() {
                @Override
                public void run() {
                    lyricView1.setVisibility(View.GONE);
                    lyricView2.setVisibility(View.GONE);
                }
            });
        }
        this.lyric = lyric;
	}

    private synchronized void initLyric() {
        if (lyric != null && !isInitted) {
            // With no width yet, this returns before isInitted is set, so the onSizeChanged that
            // follows does the splitting.
            if (getWidth() <= 0) {
                return;
            }
            isInitted = true;
            // checkLyric replaces the lyric's sentence list, so the list read next is the split
            // one.
            LyricController.checkLyric(lyric, paint, this);
            List<Sentence> sentences = lyric.getSentences();
            if (sentences != null) {
                int size = sentences.size();
                if (size > 0) {
                    lyricView1.setSentence(sentences.get(0));
                    lyricView1.setPosition(0);
                    lyricView1.setCurrentTime(0);
                    if (size > 1) {
                        lyricView2.setSentence(sentences.get(1));
                        lyricView2.setPosition(1);
                        lyricView2.setCurrentTime(0);
                    }
                }
            }
            currentPosition = 0;
            lastPosition = 0;
        }
    }

    @Override
	public void setCurrentTime(long currentTime) {
        Lyric tempLricy = lyric;
        if (tempLricy != null) {
            boolean b1 = setCurrentTime(lyricView1, currentTime);
            boolean b2 = setCurrentTime(lyricView2, currentTime);
            if (b1 || b2) {
                ;//执行这里是不用做任何动作的
            } else {//不执行的话就要倒计时了
                // Guards the get below when lastPosition has run past the end of the list.
                if (lastPosition < tempLricy.getSentences().size()) {
                    Sentence sentence = tempLricy.getSentences().get(lastPosition);
                    long timerstamp = sentence.getTimestamp();
                    //第一句歌词前面一定要播放句读图标
                    if (lastPosition == 0 || timerstamp - currentTime >= 6000 || preperSecond > 0) {
                        preperSecond = (int) (timerstamp - currentTime) / 1000;
                        if (preperSecond <= 4) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getVisibility() == VISIBLE) {
                                        setWillNotDraw(false);
                                    } else {
                                        isWillNotDraw = true;
                                        setWillNotDraw(true);
                                    }
                                    invalidate();
                                }
                            });
                            // Returning here skips the switch-off below, so the icons stay on
                            // screen.
                            return;
                        }
                    }
                }
            }
        }
        // Every path that doesn't return above ends with drawing switched off.
        if (!isWillNotDraw) {
            isWillNotDraw = true;
            post(new Runnable() {
                @Override
                public void run() {
                    setWillNotDraw(true);
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (preperSecond > 0) {
            if (localBitmap == null) {
                Drawable localDrawable = getResources().getDrawable(R.drawable.record_img_stop);
                localBitmap = ((BitmapDrawable) localDrawable).getBitmap();
                if (localBitmap != null) {
                    int width = getWidth();
                    left = (width - localBitmap.getWidth() * 6) >> 1;
                }
            }
            if (localBitmap != null) {
                for (int index = 0; index < preperSecond; ++index) {
                    canvas.drawBitmap(localBitmap, left + (int) (index * (localBitmap.getWidth() * 1.5)), top, null);
                }
            }
        }
    }

    /**
     * Returns true only when the child's sentence had ended and the child was given a later one.
     * It returns false while the sentence is still playing, or when no sentence is left. The loop
     * skips the index the other child holds and any sentence the child reports as already ended,
     * so a jump forward lands on the first sentence still running.
     */
    private boolean setCurrentTime(iLyricView lyricsView, long currentTime) {
        lyricsView.setCurrentTime(currentTime);
        if (lyricsView.isSentenceEnd()) {
            //该数据已经播放完毕，需要更新
            int position = lyricsView.getPosition();
            while (true) {
                ++position;
                if (lyric == null
                        || position >= lyric.getSentences().size()) {
                    return false;
                }
                //避免两边出现重复
                if (position != getOtherPostion(lyricsView)) {
                    Sentence next = lyric.getSentences().get(position);
                    if (!lyricsView.isSentenceEnd(next)) {
                        lyricsView.setSentence(next);
                        lyricsView.setPosition(position);
                        // The previous current index becomes lastPosition, which is the sentence
                        // the countdown in setCurrentTime watches.
                        lastPosition = currentPosition;
                        currentPosition = position;
                        return true;
                    }
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public void setWillNotDraw(boolean willNotDraw) {
        isWillNotDraw = willNotDraw;
        super.setWillNotDraw(willNotDraw);
    }

    private int getOtherPostion(iLyricView lyricsView) {
        if (lyricsView == lyricView1) {
            return lyricView2.getPosition();
        } else {
            return lyricView1.getPosition();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setIsDrawOnTop(boolean isDrawOnTop) {
        lyricView1.setIsDrawOnTop(isDrawOnTop);
        lyricView2.setIsDrawOnTop(isDrawOnTop);
    }
}
