/*
 * Switches VOD on with a mode command and watches the polls it starts. The song list fills from
 * the backend and the song plays. The header shows a ranking and later switches to another. A
 * pending join request appears as a notice. Switching off hides the list and the lyrics. The box
 * is bound in INIT first, and a popular entry and a low volume are set before mode 4.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.bean.KtvPlayerModel;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

/** VOD switched on with the mode: the box polls the request list and the rankings, shows join requests, and stops when switched off. */
@RunWith(RobolectricTestRunner.class)
public class VodListPollJobTest {

	@Test
	public void vodModeShowsTheListTheRankingsAndJoinRequestsUntilClosed() throws Exception {
		StartedApp app = new StartedApp();
		try {
			VodRoom.bind(app, BoxCommandBodyForModeType.INIT);
			BackendServer.Entry song = VodRoom.put(app, "polled", 60, "ksc", VodRoom.KSC);
			app.backend.addPopular(app.deviceId(), "p1", 7);
			AudioManager audio = (AudioManager) app.main.getSystemService(Context.AUDIO_SERVICE);
			// Volume 1 lets the later check see that switching on changed it.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);

			app.command(TVBoxMessageType.BOX_MODE_COMMAND, "{\"mode\":4}");
			ListView list = (ListView) app.main.findViewById(R.id.song_listView);
			assertTrue("VOD on", app.host.runUntil(() -> app.main.getBoxMode() == BoxCommandBodyForModeType.LIVE_AND_VOD, 10000));
			assertEquals(View.VISIBLE, list.getVisibility());
			// Switching on sets the music stream to two fifths of its maximum in integer division:
			// a maximum of 15 gives 6.
			assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

			HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
			// Adapter position 1 is the ranking title and position 0 the header holding the first
			// song row.
			TextView header = (TextView) adapter.getView(1, null, list);
			TextView firstSong = (TextView) adapter.getView(0, null, list).findViewById(R.id.rl1).findViewById(R.id.tv_song_name);
			assertTrue("polled song listed and played", app.host.runUntil(() -> "polled".equals(String.valueOf(firstSong.getText())) && "playing".equals(song.state), 30000));
			// Count 3 is the two header views plus one ranked player, the orderer.
			assertTrue("a ranking", app.host.runUntil(() -> String.valueOf(header.getText()).endsWith("人气榜") && adapter.getCount() == 3
					&& "小明".equals(((KtvPlayerModel) adapter.getItem(2)).nickName), 20000));
			// The current title is kept so the alternation shows as a change to another ranking
			// title.
			String board = String.valueOf(header.getText());
			// One join application for g1; the notice must show a count of 1.
			app.backend.applyToGroup("g1", false);
			TextView notice = (TextView) app.main.findViewById(R.id.txt_group_check_count);
			assertTrue("join request notice", app.host.runUntil(() -> notice.getVisibility() == View.VISIBLE
					&& String.valueOf(notice.getText()).equals("有 1 个用户申请入群，请管理员处理。"), 20000));
			assertTrue("room and KTV rankings alternate", app.host.runUntil(() -> !board.equals(String.valueOf(header.getText()))
					&& String.valueOf(header.getText()).endsWith("人气榜"), 45000));

			// Mode 0 switches VOD off, hiding the list and the lyric view.
			app.command(TVBoxMessageType.BOX_MODE_COMMAND, "{\"mode\":0}");
			assertTrue("VOD off", app.host.runUntil(() -> list.getVisibility() == View.GONE, 15000));
			assertEquals(View.GONE, app.main.findViewById(R.id.lyricView).getVisibility());
		} finally {
			app.close();
		}
	}
}
