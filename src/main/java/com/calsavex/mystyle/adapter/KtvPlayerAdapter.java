/*
 * Renders ranked player rows, each showing a 1-based rank, a nickname, an avatar and a popularity
 * value. The first three ranks get their own number color and badge image. Rows are recycled
 * through a ViewHolder, and the row height h is written into the row layout when a row is
 * inflated.
 */
package com.calsavex.mystyle.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.mystyle.bean.KtvPlayerModel;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.utils.FileUtils;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.manager.AsyncImageManager;

public final class KtvPlayerAdapter extends AbsAdapter<KtvPlayerModel> {

    /**
     * Row height in pixels, applied to rl_parent of each newly inflated row.
     */
    private int h;

    public KtvPlayerAdapter(int h) {
        this.h = h;
    }

    /**
     * Notifying rebinds the rows, but the height itself is written only in the inflate branch of
     * getView.
     */
    public void setHeight(int h) {
        this.h = h;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_list_user, null);
            viewHolder = new ViewHolder();
            viewHolder.rl_parent = (RelativeLayout) convertView.findViewById(R.id.rl_parent);
            viewHolder.txt_no = (TextView) convertView.findViewById(R.id.txt_no);
            viewHolder.tv_song_name = (TextView) convertView.findViewById(R.id.tv_song_name);
            viewHolder.txt_popularity = (TextView) convertView.findViewById(R.id.txt_popularity);
            viewHolder.iv_song_singer_head = (ImageView) convertView.findViewById(R.id.iv_song_singer_head);
            viewHolder.iv_song_singer_head_front = (ImageView) convertView.findViewById(R.id.iv_song_singer_head_front);
            // Changing the existing params object and then requesting layout resizes the row
            // without replacing its params.
            ViewGroup.LayoutParams params = viewHolder.rl_parent.getLayoutParams();
            params.height = h;
            viewHolder.rl_parent.requestLayout();
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        KtvPlayerModel ktvPlayer = getItem(position);

        // Positions 0, 1 and 2 are ranks one to three; every later position shares the gray color
        // and the default badge.
        if (position == 0) {
            viewHolder.txt_no.setTextColor(parent.getContext().getResources().getColor(R.color.txtone));
            viewHolder.iv_song_singer_head_front.setImageResource(R.drawable.ktv_one);

        } else if (position == 1) {
            // Second place takes its color from com.fenteria.lyric.R.
            viewHolder.txt_no.setTextColor(parent.getContext().getResources().getColor(com.fenteria.lyric.R.color.white));
            viewHolder.iv_song_singer_head_front.setImageResource(R.drawable.ktv_two);

        } else if (position == 2) {
            viewHolder.txt_no.setTextColor(parent.getContext().getResources().getColor(R.color.txtthree));
            viewHolder.iv_song_singer_head_front.setImageResource(R.drawable.ktv_three);

        } else {
            viewHolder.txt_no.setTextColor(parent.getContext().getResources().getColor(R.color.txtgray));
            viewHolder.iv_song_singer_head_front.setImageResource(R.drawable.ktv_default);
        }
        // Ranks count from one, so position 0 shows 1.
        viewHolder.txt_no.setText((position + 1) + "");
        viewHolder.tv_song_name.setText(ktvPlayer.nickName);

        // The avatar path is resolved through FileUtils.getMediaUrl, and icon_defaultuser is the
        // placeholder image.
        AsyncImageManager.downloadAsync(viewHolder.iv_song_singer_head, FileUtils.getMediaUrl(ktvPlayer.headPath),
                R.drawable.icon_defaultuser);
        viewHolder.txt_popularity.setText(ktvPlayer.popular + "");

        return convertView;
    }

    /**
     * Caches the row's views, so findViewById runs once per inflated row instead of on every bind.
     */
    private static final class ViewHolder {
        RelativeLayout rl_parent;
        TextView txt_no;
        TextView tv_song_name;
        TextView txt_popularity;
        ImageView iv_song_singer_head_front;// 专用于的小图标，蓝色或红色或其他
        ImageView iv_song_singer_head;// 专用于显示头像
    }
}
