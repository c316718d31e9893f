/*
 * Fills a fixed header of three song rows, with dividers between them, from the first three
 * entries of a song list. The constructor finds the rows and builds one ViewHolder per row in row
 * order, so holder i draws song i. setList copies the songs and calls notifyDataSetChanged, which
 * hides everything, then shows and fills only as many rows as there are songs, up to three.
 * setView picks each row's status icon and star rating by comparing the song's uid with
 * parentSongsEntity, so the parent must be set before the refresh for the highlight to appear.
 */
package com.calsavex.mystyle.controller;

import android.graphics.drawable.AnimatedRotateDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.utils.FileUtils;
import com.obtazo.library.manager.AsyncImageManager;

import java.util.ArrayList;
import java.util.List;

public class ListHeadViewController {
     public View rl1, rl2, rl3, view1, view2;
     private final List<SongsEntity> list_song = new ArrayList<SongsEntity>();
     public SongsEntity parentSongsEntity;
     public View headView;
     public ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
     public TextView txt_title;

     public ListHeadViewController(View view, TextView txt_title) {
        headView = view;
        this.txt_title = txt_title;
        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        view1 = view.findViewById(R.id.view1);
        view2 = view.findViewById(R.id.view2);
        list.clear();
        // The first row's popularity area starts visible; setView may hide it later.
        rl1.findViewById(R.id.ll_popularity).setVisibility(View.VISIBLE);
        // Order matters: holders 0, 1 and 2 belong to rl1, rl2 and rl3.
        AddViewHolder(rl1);
        AddViewHolder(rl2);
        AddViewHolder(rl3);

    }

     public void setList(List<SongsEntity> list) {
        // Copies the entries, so later changes to the caller's list do not reach the header.
        list_song.clear();
        list_song.addAll(list);
        notifyDataSetChanged();
    }

     public void setList(List<SongsEntity> list, String str_title) {
        setList(list);
        setTextValue(str_title);
    }

     public void setTextValue(String txt) {
        txt_title.setText(txt);
    }

     /**
      * Returns the internal list itself, not a copy.
      */
     public List<SongsEntity> getList() {
        return list_song;
    }

     /**
      * Takes effect on the next notifyDataSetChanged; rows already drawn keep their state.
      */
     public void setParentSongsEntity(SongsEntity songsEntity) {
        parentSongsEntity = songsEntity;
    }

     public void notifyDataSetChanged() {
        // Everything is hidden first so rows left from a longer previous list disappear; two
        // songs, for example, end with rl1, view1 and rl2 shown and view2 and rl3 hidden.
        rl1.setVisibility(View.INVISIBLE);
        rl2.setVisibility(View.INVISIBLE);
        rl3.setVisibility(View.INVISIBLE);
        view1.setVisibility(View.INVISIBLE);
        view2.setVisibility(View.INVISIBLE);


        if (list != null && list.size() > 0) {
            // Each divider is shown together with the row below it, so no divider appears under
            // the last visible row.
            for (int i = 0; i < list_song.size() && i<3; i++) {
                SongsEntity songsEntity = list_song.get(i);
                if (i == 0) {
                    rl1.setVisibility(View.VISIBLE);
                } else if (i == 1) {
                    view1.setVisibility(View.VISIBLE);
                    rl2.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    view2.setVisibility(View.VISIBLE);
                    rl3.setVisibility(View.VISIBLE);
                }
                setView(list.get(i), songsEntity, i);

            }
        }
    }

     public void setView(ViewHolder holder, SongsEntity songsEntity, int position) {
        // The head image loads asynchronously, with the default user icon as its placeholder.
        AsyncImageManager.downloadAsync(holder.iv_song_singer_head, FileUtils.getMediaUrl(songsEntity.getHeadPath()), R.drawable.icon_defaultuser);
        holder.tv_song_name.setText(songsEntity.getSongName());
        holder.tv_player_name.setText(songsEntity.getNickName());
        // The row whose uid matches parentSongsEntity gets the playing animation, popularity count
        // and stars; the casts need the resources to be an AnimationDrawable here and an
        // AnimatedRotateDrawable below.
        if (null != parentSongsEntity && songsEntity.getUid().equals(parentSongsEntity.getUid())) {
            holder.iv_song_status.setImageResource(R.drawable.animation_song_playing);
            AnimationDrawable animationDrawable = (AnimationDrawable) holder.iv_song_status.getDrawable();
            animationDrawable.start();
            holder.txt_popularity.setVisibility(View.VISIBLE);
            holder.txt_popularity.setText("" + songsEntity.popular);
            holder.ll_popularity.setVisibility(View.VISIBLE);
            int levelindex = 0;
            // levelindex counts the leading levels whose value popular strictly exceeds, stopping
            // at the first it does not; with level values 10, 50, 100, popular 60 gives 2 and
            // popular exactly 50 gives 1.
            for (int i = 0; i < Constants.list_level.size(); i++) {
                if (songsEntity.popular > Constants.list_level.get(i).value) {
                    levelindex = i + 1;
                } else {
                    break;
                }

            }
            // The first levelindex of the eight stars turn yellow and the rest gray; a levelindex
            // above eight leaves all of them yellow.
            for (int i = 0; i < holder.list_img.size(); i++) {
                if (i < levelindex) {
                    holder.list_img.get(i).setImageResource(R.drawable.ktv_yellow);
                } else {
                    holder.list_img.get(i).setImageResource(R.drawable.ktv_gray);
                }

            }
        } else {
            // isDown "1" shows the finished icon; any other value, null included, shows the
            // rotating loading drawable.
            if ("1".equals(songsEntity.getIsDown())) {
                holder.txt_popularity.setVisibility(View.GONE);
                holder.ll_popularity.setVisibility(View.GONE);
                holder.iv_song_status.setImageResource(R.drawable.ic_song_download_finished);
            } else {
                holder.txt_popularity.setVisibility(View.GONE);
                holder.ll_popularity.setVisibility(View.GONE);
                holder.iv_song_status.setImageResource(R.drawable.animation_loading);
                AnimatedRotateDrawable animationDrawable = (AnimatedRotateDrawable) holder.iv_song_status.getDrawable();
                animationDrawable.start();
            }
        }
        // With no parent set, the first row's popularity area is shown again even though the
        // branch above hid it.
        if (null == parentSongsEntity && position == 0) {
            holder.ll_popularity.setVisibility(View.VISIBLE);
        }

    }

    private void AddViewHolder(View v) {
        ViewHolder ld = new ViewHolder();
        ld.iv_song_singer_head = (ImageView) v.findViewById(R.id.iv_song_singer_head);
        ld.iv_song_status = (ImageView) v.findViewById(R.id.iv_song_status);
        ld.list_img.add((ImageView) v.findViewById(R.id.img1));
        ld.list_img.add((ImageView) v.findViewById(R.id.img2));
        ld.list_img.add((ImageView) v.findViewById(R.id.img3));
        ld.list_img.add((ImageView) v.findViewById(R.id.img4));
        ld.list_img.add((ImageView) v.findViewById(R.id.img5));
        ld.list_img.add((ImageView) v.findViewById(R.id.img6));
        ld.list_img.add((ImageView) v.findViewById(R.id.img7));
        ld.list_img.add((ImageView) v.findViewById(R.id.img8));
        ld.tv_song_name = (TextView) v.findViewById(R.id.tv_song_name);
        ld.tv_player_name = (TextView) v.findViewById(R.id.tv_player_name);
        ld.txt_popularity = (TextView) v.findViewById(R.id.txt_popularity);
        ld.ll_popularity = v.findViewById(R.id.ll_popularity);
        list.add(ld);
    }

    /**
     * Views of one row; list_img holds img1 to img8 in order, so star i lights for level i.
     */
    private class ViewHolder {
        ImageView iv_song_singer_head;
        ImageView iv_song_status;
        List<ImageView> list_img = new ArrayList<ImageView>();
        TextView tv_song_name;
        TextView tv_player_name;
        TextView txt_popularity;
        View ll_popularity;
    }

}
