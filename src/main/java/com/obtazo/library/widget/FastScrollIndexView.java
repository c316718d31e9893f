/*
 * Builds a strip of 28 equal-weight TextViews (#, &, A–Z) that works as a fast-scroll index, laid
 * out vertically or horizontally by the LinearLayout orientation. Touches anywhere on the strip,
 * including on the item views, are mapped to a letter by position. That letter is shown in a large
 * overlay TextView added to the Activity's decor view, marked selected, and reported to an
 * OnIndexPressedListener only when it appears in the caller's indexes list. The overlay is created
 * in onAttachedToWindow, so touch handling needs the view to be attached, and the context must be
 * an Activity.
 */
package com.obtazo.library.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MyAnimationUtil;

import java.util.ArrayList;

public final class FastScrollIndexView extends LinearLayout implements View.OnClickListener {

    private LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, 0, 1);

    private int textColor = Color.parseColor("#6d6d6d");
    private ColorStateList textColorList;
    private int itemSelector;
    /**
     * Item text size in pixels from the textSize attribute; 0 makes createTextView fall back to
     * 10sp.
     */
    private int textSize;
    /**
     * Touch positions index into this array, so its length sets how many equal slices the strip is
     * cut into.
     */
    private static final String[] allTexts = new String[]{"#", "&", "A", "B",
            "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Letters the caller has data for; listener positions are indexes into this list, not into
     * allTexts, and while it is null no letter is reported.
     */
    private ArrayList<String> indexes;
    private OnIndexPressedListener onIndexPressedListener;
    private View lastClickedView;

    public FastScrollIndexView(Context context) {
        super(context);
        init(null);
    }

    public FastScrollIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Sizes start at 0 with weight 1, so the length along the orientation is shared equally
        // and the cross axis is then set to fill; every item view is given this same LayoutParams
        // instance, and orientation is read only here.
        params = new LinearLayout.LayoutParams(0, 0, 1);
        if (getOrientation() == LinearLayout.VERTICAL) {
            params.width = LinearLayout.LayoutParams.FILL_PARENT;
        } else {
            params.height = LinearLayout.LayoutParams.FILL_PARENT;
        }
        // Attributes are read before initViews, because createTextView copies color, size and
        // selector into each item as it is built.
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.FastScrollIndexView);
            textColorList = typedArray
                    .getColorStateList(R.styleable.FastScrollIndexView_textColor);
            textSize = typedArray.getDimensionPixelSize(
                    R.styleable.FastScrollIndexView_textSize, 0);
            itemSelector = typedArray.getResourceId(
                    R.styleable.FastScrollIndexView_itemSelector, 0);
            typedArray.recycle();
        }
        initViews();
    }

    private void initViews() {
        for (String text : allTexts) {
            TextView textView = createTextView();
            textView.setText(text);
            addView(textView);
        }

        // The first item, "#", starts out selected.
        lastClickedView = getChildAt(0);
        lastClickedView.setSelected(true);
    }

    // ----------------------------------------------显示大字预览框-----------------------------------
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // 添加预览框到Activity中
        // 一个显示字母的TextView,当手指移动到某个字母上的时候就显示出这个字母
        txtPrompt = new TextView(getContext());
        txtPrompt.setVisibility(GONE);
        txtPrompt.setGravity(Gravity.CENTER);
        txtPrompt.setSingleLine();
        txtPrompt.getPaint().setFakeBoldText(true);
        txtPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
        txtPrompt.setTextColor(Color.WHITE);
        txtPrompt.setBackgroundResource(R.drawable.round_black_transparent);

        // 预览框的宽高
        int width = DipUtil.getIntDip(120);
        // The decor view is a FrameLayout, hence FrameLayout.LayoutParams; the overlay stays GONE
        // until handleTouchMove shows it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width, width);
        // Vertical strips center the overlay in the window; horizontal ones center it only
        // vertically, and setPromptViewLocation later sets its left margin over this strip.
        if (getOrientation() == LinearLayout.VERTICAL) {
            params.gravity = Gravity.CENTER;
        } else {
            params.gravity = Gravity.CENTER_VERTICAL;
        }
        txtPrompt.setLayoutParams(params);

        // 把这个字母添加到最外面的父布局中
        ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView())
                .addView(txtPrompt);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing here pairs with the add in onAttachedToWindow, so repeated attach and detach
        // cycles leave no extra overlays behind.
        super.onDetachedFromWindow();
        // 从最外面的父布局中移除
        ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView())
                .removeView(txtPrompt);
    }

    // ----------------------------------------------显示大字预览框-----------------------------------

    @Override
    public void setNextFocusUpId(int nextFocusUpId) {
        // Forwards the id to every existing item so moving focus up from any letter reaches the
        // same target; items created later copy it in createTextView.
        super.setNextFocusUpId(nextFocusUpId);
        int size = getChildCount();
        for (int i = 0; i < size; i++) {
            getChildAt(i).setNextFocusUpId(nextFocusUpId);
        }
    }

    private TextView createTextView() {
        // create text view
        TextView textView = new TextView(getContext());
        textView.setFocusable(true);
        if (textColorList != null) {
            textView.setTextColor(textColorList);
        } else {
            textView.setTextColor(textColor);
        }
        textView.setLayoutParams(params);
        textView.setSingleLine();
        textView.setGravity(Gravity.CENTER);

        // set background selector
        textView.setBackgroundResource(itemSelector);
        // Each item copies this view's current down, up and forward focus ids, so D-pad navigation
        // can leave the strip from any letter.
        textView.setNextFocusDownId(getNextFocusDownId());
        textView.setNextFocusUpId(getNextFocusUpId());
        textView.setNextFocusForwardId(getNextFocusForwardId());
        // Clicks reach onClick, which reports and selects the letter the same way a touch does.
        textView.setOnClickListener(this);

        // set text size
        if (textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        return textView;
    }

    @Override
    public void onClick(View v) {
        TextView textView = (TextView) v;
        String charactor = textView.getText().toString();
        // The listener fires only for letters in indexes and gets the letter's position there;
        // e.g. with indexes [A, C, F], clicking F reports position 2. The selection moves either
        // way.
        if (onIndexPressedListener != null && indexes != null
                && indexes.contains(charactor)) {
            onIndexPressedListener.onIndexPressed(charactor,
                    indexes.indexOf(charactor));
        }
        if (lastClickedView != null) {
            lastClickedView.setSelected(false);
        }
        v.setSelected(true);
        lastClickedView = v;
    }

    /**
     * Keeps the caller's list itself, so later changes to it alter which letters are reported.
     */
    public void setIndexes(ArrayList<String> indexes) {
        this.indexes = indexes;
    }

    /**
     * Fills indexes with all 28 letters, making each reported position equal to the letter's
     * position in the strip.
     */
    public void setAllIndexes() {
        indexes = new ArrayList<String>();
        for (String text : allTexts) {
            indexes.add(text);
        }
    }

    public ArrayList<String> getIndexes() {
        return indexes;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The event is passed to onTouchEvent even when not intercepted, so a drag that starts on
        // an item still scrubs the index, while returning super's result lets the item receive the
        // touch and its click.
        boolean flag = super.onInterceptTouchEvent(ev);
        if (!flag) {
            onTouchEvent(ev);
        }
        return flag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressed state is pushed down to the items so their selectors show it.
                setPressed(true);
                dispatchSetPressed(true);
                if (onIndexPressedListener != null) {
                    // No break: ACTION_DOWN falls through so the touched position selects a letter
                    // at once, not only on the first move.
                    onIndexPressedListener.onIndexPressedStart();
                }
            case MotionEvent.ACTION_MOVE:
                if (getOrientation() == LinearLayout.VERTICAL) {
                    float y = event.getY();
                    // Touches in the top or bottom padding are ignored, which also keeps
                    // letterIndex from going negative.
                    if (y > getPaddingTop() && y < getHeight() - getPaddingBottom()) {
                        // Scales the offset into the content height by 28; e.g. with no padding
                        // and a height of 560, y = 280 gives 280 * 28 / 560 = 14, which is "M".
                        int letterIndex = (int) ((y - getPaddingTop()) * allTexts.length
                                / (getHeight() - getPaddingTop() - getPaddingBottom()));
                        handleTouchMove(letterIndex);
                    }
                } else {
                    float x = event.getX();
                    if (x > getPaddingLeft() && x < getWidth() - getPaddingRight()) {
                        int letterIndex = (int) ((x - getPaddingLeft()) * allTexts.length
                                / (getWidth() - getPaddingLeft() - getPaddingRight()));
                        handleTouchMove(letterIndex);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                dispatchSetPressed(false);
                // Hiding only when visible keeps the hide animation from running again on every
                // later up or cancel.
                if (txtPrompt.getVisibility() == View.VISIBLE) {
                    txtPrompt.setVisibility(View.GONE);
                    MyAnimationUtil.hide(txtPrompt);
                }
                if (onIndexPressedListener != null) {
                    onIndexPressedListener.onIndexPressedEnd();
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * onTouchEvent only passes non-negative values; values of 28 or more are ignored.
     */
    public void handleTouchMove(int letterIndex) {
        if (letterIndex < allTexts.length) {
            String index = allTexts[letterIndex];
            // The overlay is shown and positioned only on the first letter of a gesture; later
            // moves just change its text.
            if (txtPrompt.getVisibility() == View.GONE) {
                txtPrompt.setVisibility(View.VISIBLE);
                MyAnimationUtil.show(txtPrompt);
                setPromptViewLocation();
            }
            txtPrompt.setText(index);
            // Reported on every move event over a listed letter, so the listener can receive the
            // same letter many times while the finger rests on it.
            if (onIndexPressedListener != null && indexes != null
                    && indexes.contains(index)) {
                onIndexPressedListener.onIndexPressed(index,
                        indexes.indexOf(index));
            }
            // Children follow allTexts order, so the child at letterIndex is the touched letter;
            // selection is swapped only when it changes.
            View view = getChildAt(letterIndex);
            if (view != null && lastClickedView != view) {
                if (lastClickedView != null) {
                    lastClickedView.setSelected(false);
                }
                view.setSelected(true);
                lastClickedView = view;
            }
        }
    }

    /**
     * 设置预览框的显示位置
     */
    private void setPromptViewLocation() {
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            int[] locations = new int[2];
            getLocationInWindow(locations);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) txtPrompt
                    .getLayoutParams();
            // Shift binds looser than subtraction, so this is (strip width − overlay width) / 2
            // plus the strip's x in the window; e.g. a 600 px strip at x 40 with a 240 px overlay
            // gives 180 + 40 = 220.
            params.leftMargin = (getWidth() - params.width >> 1) + locations[0];
            txtPrompt.requestLayout();
        }

    }

    public void setOnIndexPressedListener(
            OnIndexPressedListener onIndexPressedListener) {
        this.onIndexPressedListener = onIndexPressedListener;
    }

    /**
     * Touches call onIndexPressedStart on down, onIndexPressed for each reported letter, and
     * onIndexPressedEnd on up or cancel; clicks call only onIndexPressed.
     */
    public interface OnIndexPressedListener {

        void onIndexPressed(String index, int indexPositionInIndexes);

        void onIndexPressedStart();

        void onIndexPressedEnd();

    }

    /**
     * 显示字母的大字预览框
     */
    private TextView txtPrompt;

}
