/*
 * Binds song rows showing an avatar, a song name, a nickname and a status icon. The row whose uid
 * matches parentSongsEntity shows the playing animation. Other rows show a finished icon when
 * isDown is "1" and a loading animation otherwise.
 */
package com.calsavex.mystyle.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.utils.FileUtils;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.manager.AsyncImageManager;

public final class SongListAdapter extends AbsAdapter<SongsEntity> {

    /**
     * The song whose uid marks one row; when it is null, no row is marked.
     */
    private SongsEntity parentSongsEntity;

    /**
     * This does not refresh the list; the change appears at the next bind.
     */
    public void setParentSongsEntity(SongsEntity parentSongsEntity) {
        this.parentSongsEntity = parentSongsEntity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // Each bind rewrites all four views, so nothing from a recycled row's previous song
        // remains.
        SongsEntity songsEntity = getItem(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.layout_song_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.setIvSongSingerHead((ImageView) convertView.findViewById(R.id.iv_song_singer_head));
            viewHolder.setTvSongName((TextView) convertView.findViewById(R.id.tv_song_name));
            viewHolder.setTvPlayerName((TextView) convertView.findViewById(R.id.tv_player_name));
            viewHolder.setIvSongStatus((ImageView) convertView.findViewById(R.id.iv_song_status));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The avatar path is resolved through FileUtils.getMediaUrl, with icon_defaultuser shown
        // until the image arrives.
        AsyncImageManager.downloadAsync(viewHolder.getIvSongSingerHead(), FileUtils.getMediaUrl(songsEntity.getHeadPath()),
                R.drawable.icon_defaultuser);
        viewHolder.getTvSongName().setText(songsEntity.getSongName());
        viewHolder.getTvPlayerName().setText(songsEntity.getNickName());

        // equals is called on the row's uid, so that uid must be non-null whenever
        // parentSongsEntity is set.
        if (parentSongsEntity != null && songsEntity.getUid().equals(parentSongsEntity.getUid())) {
            viewHolder.getIvSongStatus().setImageResource(R.drawable.animation_song_playing);

            // The cast requires the resource to be an animation list, and start is needed because
            // an AnimationDrawable does not run on its own.
            AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.getIvSongStatus().getDrawable();
            animationDrawable.start();

        } else {
            // Only the exact string "1" counts as downloaded; null, "0" or any other value shows
            // the loading animation.
            if ("1".equals(songsEntity.getIsDown())) {
                viewHolder.getIvSongStatus().setImageResource(R.drawable.ic_song_download_finished);
            } else {
                viewHolder.getIvSongStatus().setImageResource(R.drawable.animation_loading);

                AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.getIvSongStatus().getDrawable();
                animationDrawable.start();
            }
        }

        return convertView;
    }

    /**
     * Holds the four row views, so findViewById runs once per inflated row; the accessors only get
     * and set the fields.
     */
    private static final class ViewHolder {
        ImageView ivSongSingerHead;
        TextView tvSongName;
        TextView tvPlayerName;
        ImageView ivSongStatus;

        public ImageView getIvSongSingerHead() {
            return ivSongSingerHead;
        }

        public void setIvSongSingerHead(ImageView ivSongSingerHead) {
            this.ivSongSingerHead = ivSongSingerHead;
        }

        public TextView getTvSongName() {
            return tvSongName;
        }

        public void setTvSongName(TextView tvSongName) {
            this.tvSongName = tvSongName;
        }

        public TextView getTvPlayerName() {
            return tvPlayerName;
        }

        public void setTvPlayerName(TextView tvPlayerName) {
            this.tvPlayerName = tvPlayerName;
        }

        public ImageView getIvSongStatus() {
            return ivSongStatus;
        }

        public void setIvSongStatus(ImageView ivSongStatus) {
            this.ivSongStatus = ivSongStatus;
        }

    }

}
