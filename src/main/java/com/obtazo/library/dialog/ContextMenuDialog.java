/*
 * A bottom-anchored menu dialog whose entries are registered with add and built into views on the
 * first show. Each entry's view carries its list index as a tag, so a click looks the item up and
 * reports its group id, item id, title and the public position field to the listener. When
 * cancelable, a tagless cancel button is appended and an outside touch cancels too; both reach the
 * listener through onCancel. The dialog's constructor needs a View whose context is an Activity.
 */
package com.obtazo.library.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.util.DipUtil;

import java.util.ArrayList;
import java.util.List;

public final class ContextMenuDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * Ten dips, used for the container padding, each entry's padding and the cancel button's top
	 * margin.
	 */
	private final int padding = DipUtil.getIntDip(10);
	private OnMemuItemSelectedListener onMemuItemSelectedListener;
	private List<Item> items = new ArrayList<Item>();
	/**
	 * Created on the first divider and then shared by every later divider.
	 */
	private LinearLayout.LayoutParams params;
	private LinearLayout layout;
	private String title;
	/**
	 * Passed back unchanged with each selection; callers set it to identify the row or item the
	 * menu was opened for.
	 */
	public int position;
	private boolean cancelable;
	private View v;

	private static final class Item {
		int groupId;
		int itemId;
		CharSequence title;
		boolean isRed;

		public Item(int groupId, int itemId, CharSequence title) {
			this.groupId = groupId;
			this.itemId = itemId;
			this.title = title;
		}

		public Item(int groupId, int itemId, CharSequence title, boolean isRed) {
			this(groupId, itemId, title);
			this.isRed = isRed;
		}
	}

	public ContextMenuDialog(View v, boolean cancelable, OnMemuItemSelectedListener onMemuItemSelectedListener) {
		super(v.getContext(), R.style.context_munu_dialog);
		this.onMemuItemSelectedListener = onMemuItemSelectedListener;
		this.cancelable = cancelable;
		this.v = v;
		// Throws ClassCastException if the view's context is not an Activity.
		setOwnerActivity((Activity) v.getContext());
		init();
	}

	private void init() {
		layout = new LinearLayout(getContext());
		layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		layout.setPadding(padding, padding, padding, padding);
		layout.setOrientation(LinearLayout.VERTICAL);
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		final int orientation = getContext().getResources().getConfiguration().orientation;
		// in landscape the menu only takes half the screen width
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			lp.width = DipUtil.getScreenWidth() >> 1;
		// Wrap-content height, so the sheet is only as tall as its entries.
		lp.height = -2;
		setContentView(layout);
		if (cancelable) {
			setCanceledOnTouchOutside(true);
			setOnCancelListener(this);
		} else
			setCancelable(false);
	}

	public final void add(int groupId, int itemId, CharSequence title) {
		items.add(new Item(groupId, itemId, title));
	}

	public final void add(int groupId, int itemId, CharSequence title, boolean isRed) {
		items.add(new Item(groupId, itemId, title, isRed));
	}

	@Override
	public final void show() {
		// With no items the dialog is not shown at all.
		final int size = items.size();
		if (size > 0) {
			// Views are built only while the container is empty, so repeated show calls reuse them
			// and items added after the first show never appear.
			if (layout.getChildCount() == 0) {
				if (title != null && !title.isEmpty()) {
					addTitleView();
				}
				for (int i = 0; i < size; ++i)
					addView(i, size);
				if (cancelable)
					addCancelView();
			}

			super.show();
		}
	}

	private void addTitleView() {
		TextView textView = new TextView(getOwnerActivity());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(padding, padding, padding, padding);
		textView.setText(title);
		layout.addView(textView);
	}

	private void addCancelView() {
		TextView textView = getTextView();
		textView.setBackgroundResource(R.drawable.selector_button_single);
		textView.setText("取消");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.topMargin = padding;
		textView.setLayoutParams(params);
		layout.addView(textView);
	}

	private void addView(int i, final int size) {
		TextView textView = getTextView();
		textView.setTag(i);
		final Item item = items.get(i);
		textView.setText(item.title);
		if (item.isRed)
			textView.setTextColor(Color.RED);
		// Every entry except the first gets a one-dip grey divider above it.
		if (i > 0) {
			View divider = new View(getOwnerActivity());
			divider.setBackgroundColor(Color.parseColor("#b1b1b1"));
			if (params == null)
				params = new LinearLayout.LayoutParams(-1, DipUtil.getIntDip(1));
			divider.setLayoutParams(params);
			layout.addView(divider);
		}
		// Backgrounds follow the entry's place: one entry uses the single style; with three
		// entries they are top, middle and bottom.
		if (size == 1)
			textView.setBackgroundResource(R.drawable.selector_button_single);
		else if (i == 0)
			textView.setBackgroundResource(R.drawable.selector_button_top);
		else if (i == size - 1)
			textView.setBackgroundResource(R.drawable.selector_button_bottom);
		else
			textView.setBackgroundResource(R.drawable.selector_button_middle);
		layout.addView(textView);
	}

	private TextView getTextView() {
		TextView textView = new TextView(getOwnerActivity());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		textView.setTextColor(Color.parseColor("#007aff"));
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(padding, padding, padding, padding);
		textView.setOnClickListener(this);
		return textView;
	}

	@Override
	public final void onClick(View v) {
		// The cancel button has no tag, so clicking it, or any entry when no listener is set,
		// cancels the dialog.
		if (onMemuItemSelectedListener == null || v.getTag() == null) {
			cancel();
		} else {
			// An entry click dismisses rather than cancels, so onMemuDialogCancel is not called
			// for a selection.
			dismiss();
			Item item = items.get((Integer) v.getTag());
			onMemuItemSelectedListener.onMemuDialogItemSelected(this.v, item.title, item.groupId, item.itemId, position);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (onMemuItemSelectedListener != null)
			onMemuItemSelectedListener.onMemuDialogCancel(v);
	}

	@Override
	public final void setTitle(CharSequence title) {
		// Only stored; it is shown when the views are built on the first show, and only if
		// non-empty.
		this.title = title.toString();
	}

	public final void setOnMemuItemClickListener(OnMemuItemSelectedListener onMemuItemSelectedListener) {
		this.onMemuItemSelectedListener = onMemuItemSelectedListener;
	}

	public static interface OnMemuItemSelectedListener {
		public void onMemuDialogItemSelected(View v, CharSequence text, int groupId, int itemId, int position);

		public void onMemuDialogCancel(View v);
	}
}
