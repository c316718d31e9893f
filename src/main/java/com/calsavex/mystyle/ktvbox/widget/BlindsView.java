/*
 * Shows an image above a text line from an inflated layout, resizing the image view to fit the
 * bitmap within screen-based bounds. setImageBitmap sets new layout params and then waits in a
 * pre-draw listener until the view really has that size before showing the bitmap. Only one such
 * listener is kept pending at a time.
 */
package com.calsavex.mystyle.ktvbox.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.utils.RandomUtils;

public final class BlindsView extends LinearLayout {

	private ImageView mIv;
	private TextView mTv;
	private ViewTreeObserver.OnPreDrawListener mPendingPdl;
	
	/**
	 * Size bounds from the screen. For example, on a 1080x1920 screen the maximum is 360x960 and
	 * the minimum is 180x480.
	 */
	private int max_width,max_height,min_width,min_height;
	
	public BlindsView(Context context) {
		super(context);
		init();
	}
	
	public BlindsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void findViews(){
		mIv = (ImageView) findViewById(R.id.iv);
		mTv = (TextView) findViewById(R.id.tv);
		DisplayMetrics  dm = getContext().getResources().getDisplayMetrics();
		// setTextSize(float) takes sp, so the platform already applies the density scaling.
		mTv.setTextSize(mDefaultTextViewSize);
		max_width = dm.widthPixels/3;
		max_height = dm.heightPixels/2;
		min_width = max_width>>1;
		min_height = max_height>>1;
	}

	/**
	 * Field initializers run before the constructor body, so this value is already 30 when init
	 * calls findViews.
	 */
	private int mDefaultTextViewSize = 30;
	
	private void init(){
		inflate(getContext(), R.layout.layout_blinds_view, this);
		findViews();
	}
	
	public ImageView getImageView(){
		return mIv;
	}
	
	public TextView getTextView(){
		return mTv;
	}
	
	public void setImageBitmap(final Bitmap bmp){
		// Drops a listener still waiting from an earlier call, so an older bitmap cannot be shown
		// after a newer one.
		if(mPendingPdl!=null){
			mIv.getViewTreeObserver().removeOnPreDrawListener(mPendingPdl);
			mPendingPdl = null;
		}
		if(bmp!=null){
			int width  = bmp.getWidth();
			int height = bmp.getHeight();
			if(width>0&&height>0){
				// Width is fitted first and height second, with integer division. With the example
				// bounds, a 1000x500 bitmap becomes 360x180 and then 960x480, so the height step
				// can push width past max_width.
				if(width>max_width){
					height = max_width*height/width;
					width  = max_width;
				}else if(width<min_width){
					height = min_width*height/width;
					width  = min_width;
				}
				if(height>max_height){
					width  = max_height*width/height;
					height = max_height;
				}else if(height<min_height){
					width  = min_height*width/height;
					height = min_height;
				}
				LayoutParams lp = (LayoutParams) mIv.getLayoutParams();
				 lp.width  = width;
				 lp.height = height;
				 mIv.requestLayout();
			}
			final int final_width = width;
			final int final_height = height;
			// Set the bitmap only once the view has been laid out at the target size
			final ViewTreeObserver.OnPreDrawListener pdl = new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					boolean back=true;
					// Returning false cancels this draw pass, so no frame is drawn at the old
					// size; true lets drawing go on while the resize is still pending.
					if(mIv.getWidth()==final_width&&mIv.getHeight()==final_height){
						mIv.getViewTreeObserver().removeOnPreDrawListener(this);	
						if(mPendingPdl==this){
							mPendingPdl = null;
						}
						mIv.setImageBitmap(bmp);
						back = false;
					}
					return back;
				}
			};
			mIv.getViewTreeObserver().addOnPreDrawListener(pdl);
			mPendingPdl = pdl;
		}else{
			// A null bitmap clears the image at once, after any pending listener has been removed
			// above.
			mIv.setImageBitmap(bmp);
		}
	}
	
	public void setImageResource(int resid){
		mIv.setImageResource(resid);
	}
	
	public void setText(String msg){
		// Color.parseColor throws IllegalArgumentException if the returned string is not a
		// recognised color.
		mTv.setTextColor(Color.parseColor(RandomUtils.getGroupMessageTextColor()));
		mTv.setText(msg);	
	}

}
