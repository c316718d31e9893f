/*
 * Draws one lyric line with a karaoke split: the part already sung is shown in one colour and the
 * rest in another, with the boundary moving as playback time advances. draw() places the text by
 * gravity inside the view's padding and centres it vertically. It then paints the text twice,
 * first as an outline and then as a fill, each with a two-colour gradient whose hard stop sits at
 * the sung fraction. computePercent() derives that fraction from currentTime and the timing and
 * width of each word. The setters return true only when a value changes, so the caller can decide
 * whether to redraw.
 */
package com.fenteria.lyric;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;

import com.obtazo.library.util.StringUtil;

import java.util.List;

/**
 * <h1>LyricDrawController</h1>
 * <p>
 * <br>
 * 歌词渲染器
 * <br>
 * </p>
 */
public final class LyricDrawController {
	/**
	 * Text size in pixels for both paints; draw() also uses it as the line height when centring
	 * and when finding the baseline.
	 */
	private int lyricSize = 50;
	/**
	 * -1 means no time has been set yet; draw() renders nothing until setCurrentTime supplies a
	 * value of 0 or more.
	 */
	private long currentTime = -1;
	private Sentence sentence;
	/**
	 * With both stops at the same fraction and CLAMP mode, everything left of the stop takes the
	 * first colour and everything right of it the second; so the sung fill is red and the unsung
	 * fill white.
	 */
	private final int[] colors = { Color.RED, Color.WHITE };
	/**
	 * Outline colours follow the same split: white around the sung part and black around the rest.
	 */
	private final int[] colors2 = { Color.WHITE, Color.BLACK };
	/**
	 * Both stop positions always hold the same value, which gives a hard edge instead of a blend.
	 */
	private final float[] floats = new float[2];
	private final Paint paint1 = new Paint();
	/**
	 * Stroked 4 px wide and drawn first, so the fill from paint1 covers its inner half and leaves
	 * a rim.
	 */
	private final Paint paint2 = new Paint();;
	private int gravity; // 文字布局方式
	private int position;

	public LyricDrawController() {
		paint1.setAntiAlias(true);
		paint1.setStyle(Paint.Style.FILL);
		paint1.setTextSize(lyricSize);

		paint2.setAntiAlias(true);
		paint2.setStyle(Paint.Style.FILL_AND_STROKE);
		paint2.setStrokeWidth(4);
		paint2.setTextSize(lyricSize);
	}

	public void draw(View view, Canvas canvas) {
		if (currentTime >= 0 && sentence != null && !StringUtil.isEmpty(sentence.getContent())) {
			boolean isRestore = false;
			if (view instanceof LyricSurfaceView) {
				// A negative top means part of the surface lies above its parent; that strip is
				// clipped away, and the save is undone at the end only when isRestore is set.
				if (view.getTop() < 0) {
					canvas.save();
					isRestore = true;
					canvas.clipRect(0, -view.getTop(), canvas.getWidth(), canvas.getHeight());
				}

				float scale = ((LyricSurfaceView) view).getScale();
				canvas.scale(scale, scale);
			}
			String text = sentence.getContent();
			float len = paint1.measureText(text);

			float x = 0;
			switch (gravity) {
			case Gravity.LEFT:
			case Gravity.START:
				break;
			case Gravity.END:
			case Gravity.RIGHT:
				// Right alignment leaves len pixels at the end; the result is negative when the
				// text is wider than the content area.
				x = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight() - len;
				break;
			default:
				// Centring example: width 500, paddings 10 and 10, text 300 wide gives (480 - 300)
				// >> 1 = 90, then 100 after the left padding is added below.
				x = ((int) (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight() - len)) >> 1;
				break;
			}
			x = x + view.getPaddingLeft();

			// Top of the text box, centred in the content height and clamped to 0 when the text is
			// taller. Example: height 120, no padding, size 50 gives (120 - 50) >> 1 = 35.
			int y = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom() - lyricSize) >> 1;
			if (y < 0) {
				y = 0;
			}
			y += view.getPaddingTop();

			float percent = computePercent(sentence);
			floats[0] = floats[1] = percent;
			// The gradient spans exactly x to x + len, so the percent maps directly onto the text
			// width.
			Shader shader = new LinearGradient(x, 0, x + len, 0, colors, floats, Shader.TileMode.CLAMP);
			paint1.setShader(shader);
			Shader shader2 = new LinearGradient(x, 0, x + len, 0, colors2, floats, Shader.TileMode.CLAMP);
			paint2.setShader(shader2);
			// drawText expects a baseline, so the top is moved down by one text size; in the
			// example above 35 becomes 85.
			y += lyricSize;
			canvas.drawText(text, x, y, paint2);
			canvas.drawText(text, x, y, paint1);

			if (isRestore) {
				canvas.restore();
			}
		}
	}

	/**
	 * 计算当前句子已唱部分占整句宽度的比例
	 *
	 * @param sentence
	 * @return float
	 */
	private float computePercent(Sentence sentence) {
		float percent = 0;
		// Before the sentence starts the result stays 0, and from its end time onward it is 1.
		if (currentTime > sentence.getTimestamp()) {
			if (currentTime >= sentence.getTimeEnd()) {
				percent = 1;
			} else {
				List<Word> words = sentence.getWords();
				// Without words the fraction stays 0 until the sentence end time.
				if (words != null && !words.isEmpty()) {
					// Word times are compared against this offset from the sentence start.
					long ct = currentTime - sentence.getTimestamp();
					float drawWordsWidth = 0;
					// Finished words add their full width, and the word in progress adds a share
					// in proportion to its elapsed time. Example: widths 40 and 60, second word
					// from 100 to 300, ct 200 gives 40 + 60 * 0.5 = 70, which is 0.7 of a total
					// width of 100.
					for (Word word : words) {
						if (ct > word.getTimeEnd()) {
							drawWordsWidth += word.getWidth();
						} else {
							if (ct > word.getTimestamp()) {
								float temp = (float) (ct - word.getTimestamp()) / (float) word.getTimespan();
								drawWordsWidth += word.getWidth() * temp;
							}
							break;
						}
					}

					percent = (drawWordsWidth / sentence.getWordsWidth());
				}
			}
		}
		return percent;
	}

	public boolean isSentenceEnd() {
		return isSentenceEnd(sentence);
	}

	public boolean isSentenceEnd(Sentence s) {
		// A missing sentence counts as ended, and a sentence ends only strictly after its end
		// time.
		return s == null || currentTime > s.getTimeEnd();
	}

	/**
	 * Returns true only when the time changes, which tells the caller to invalidate.
	 */
	public boolean setCurrentTime(long currentTime) {
		boolean invalidate = false;
		if (this.currentTime != currentTime) {
			invalidate = true;
			this.currentTime = currentTime;
		}
		return invalidate;
	}

	public boolean setSentence(Sentence sentence) {
		boolean invalidate = false;
		// Compared by reference, so an equal but separate sentence still counts as a change.
		if (this.sentence != sentence) {
			invalidate = true;
			this.sentence = sentence;
		}
		return invalidate;
	}

	/**
	 * Keeps both paints in step, so the outline and the fill measure the same text.
	 */
	public boolean setLyricSize(int lyricSize) {
		boolean isChanged = false;
		if (this.lyricSize != lyricSize) {
			this.lyricSize = lyricSize;
			paint1.setTextSize(lyricSize);
			paint2.setTextSize(lyricSize);
			isChanged = true;
		}
		return isChanged;
	}

	/**
	 * @return Returns the paint1.
	 */
	public Paint getPaint1() {
		return paint1;
	}

	public Paint getPaint2() {
		return paint2;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
