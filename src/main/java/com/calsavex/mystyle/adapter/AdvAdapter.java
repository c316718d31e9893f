/*
 * Pager adapter that shows a list of ImageViews, each taking its image from its tag: a numeric tag
 * is a drawable resource id, and anything else is a URL loaded asynchronously. With repeat on, the
 * page count becomes effectively endless and positions wrap around the list.
 */
package com.calsavex.mystyle.adapter;

import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtazo.library.manager.AsyncImageManager;

import java.util.List;

public class AdvAdapter extends PagerAdapter {

    private List<ImageView> advImgs;

    boolean repeat;

    public void setAdvUrls(List<ImageView> images) {
        // Replacing the list reloads every page, through getItemPosition.
        this.advImgs = images;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With repeat on, MAX_VALUE pages and the modulo in instantiateItem let the pager keep
        // scrolling; for example, with 3 images, position 7 shows image 1.
        return advImgs == null || advImgs.isEmpty() ? 0 : !repeat ? advImgs.size() : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imgVw = advImgs.get(position % advImgs.size());
        if (imgVw.getParent() != null) {
            // With repeat and fewer than three images a page beside this one shows the same image:
            // this page gets an ImageView of its own.
            ImageView copy = new ImageView(container.getContext());
            copy.setTag(imgVw.getTag());
            imgVw = copy;
        }
        container.addView(imgVw);
        String imgRes = (String) imgVw.getTag();
        // Matches an optional minus sign, then digits, then an optional decimal part.
        if (imgRes.matches("-?\\d+(\\.\\d+)?")) {
            // is number
            Log.i("jitx", imgRes);
            imgVw.setImageResource(Integer.parseInt(imgRes));
        } else {
            AsyncImageManager.downloadAsync(imgVw, imgRes);
        }
        return imgVw;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // A new image list replaces every page.
        return POSITION_NONE;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

}
