/*
 * Runs the app's FenteriaTask classes against a BackendServer on BackendServer.PORT and checks
 * both sides: what the server holds after each request, and what the task gave its listener. Each
 * test starts by fetching the server URLs into Constants.SERVER_URLS, then drives tasks one at a
 * time through ok or failCode. Both of these go through run, which attaches a listener, starts the
 * task and idles the main looper until a callback arrives or time runs out, recording the result
 * or the failure code.
 */
package com.calsavex.mystyle.ktvbox.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.CommonList;
import com.calsavex.mystyle.bean.GroupLiveCheck;
import com.calsavex.mystyle.bean.KtvInfo;
import com.calsavex.mystyle.bean.KtvPlayerModel;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.bean.TokenModel;
import com.calsavex.mystyle.bean.VodList;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.common.Constants;
import com.google.gson.JsonParser;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

/** The app's task classes against the backend stand-in: their parameters reach it, its replies fill the models. */
@RunWith(RobolectricTestRunner.class)
public class BackendTasksTest {

	private static final String BASE = "http://127.0.0.1:" + BackendServer.PORT;

	static {
		// The static block sets the property when the class loads, before any test runs;
		// UnstartedTasksTest reads the same property to choose its port.
		System.setProperty("ktvbox.requestUrl", BASE);
	}

	private BackendServer server;
	private Context ctx;
	/**
	 * JUnit creates a new instance for each test method, so the nanoTime suffix gives each test
	 * its own device on the server.
	 */
	private final String dev = "dev-" + System.nanoTime();

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start(BackendServer.PORT);
		ctx = RuntimeEnvironment.getApplication();
		// REQUEST_URL is static, so it is reset here in case an earlier test left another address.
		Constants.REQUEST_URL = BASE; // Constants may have been loaded by an earlier test
		// Fetched first so that every test starts with server URLs from this server; the first
		// test expects mediaUrl to be BASE + "/media/".
		Constants.SERVER_URLS = ok(new GetServerUrlsTask(ctx, null)).getItems();
	}

	@Test
	public void startUpBindsTheBoxToTheHomeStoreAndAnXmppAccount() throws Exception {
		assertEquals(BASE + "/media/", Constants.SERVER_URLS.get("mediaUrl"));
		KtvInfo store = ok(new GetHomeStoreTask(ctx, null));
		XmppAccount account = ok(new BindTask(ctx, new BindTask.BindRequest(dev, store.getUid(), "", store.getName()), null));
		assertEquals(server.device(dev).uid, account.getUid());
		assertEquals(store.getName(), server.device(dev).roomName);
		// A store id the server does not know makes BindTask fail with E_NO_STORE instead of
		// returning an account.
		assertEquals(BackendServer.E_NO_STORE, failCode(new BindTask(ctx, new BindTask.BindRequest(dev, "nope", "", ""), null)));
		ok(new UnBindTask(ctx, new UnBindTask.DeviceId(dev)));
		// After UnBindTask, the server no longer holds a record for the device.
		assertNull(server.device(dev));
	}

	@Test
	public void groupBindingThroughTheQrVerificationDrivesTheMode() throws Exception {
		// Before any group binding, asking for the mode fails with E_NO_GROUP.
		assertEquals(BackendServer.E_NO_GROUP, failCode(new GetModeByDeviceIdTask(ctx, new GetModeByDeviceIdTask.GetModeByDeviceIdRequest(dev), null)));
		String scan = server.bindGroup(dev, "g-" + dev, "G", null, null, null, true).requestId;
		// Answering a verification with result "2" makes the task yield false.
		assertFalse(ok(new ProofreadResultTask(ctx, new ProofreadResultTask.ProofreadResult("2", scan))));
		String bind = server.bindGroup(dev, "g-" + dev, "G", null, null, null, true).requestId;
		// A fresh verification is requested and answered with "1", which yields true and binds the
		// group used in the rest of the test.
		assertTrue(ok(new ProofreadResultTask(ctx, new ProofreadResultTask.ProofreadResult("1", bind))));
		server.setMode(dev, 4);
		// The mode set on the server (4) comes back through the task as an Integer.
		assertEquals(4, (int) ok(new GetModeByDeviceIdTask(ctx, new GetModeByDeviceIdTask.GetModeByDeviceIdRequest(dev), null)));
		assertTrue(ok(new SwitchModeByDeviceIdTask(ctx, new SwitchModeByDeviceIdTask.SwitchModeByDeviceIdRequest(dev, 0))));
		assertEquals(0, server.device(dev).mode);
		ok(new UnBindGroupTask(ctx, new UnBindGroupTask.UnBindGroupRequest(dev), null));
		// Unbinding the group brings back the same E_NO_GROUP failure seen at the start.
		assertEquals(BackendServer.E_NO_GROUP, failCode(new GetModeByDeviceIdTask(ctx, new GetModeByDeviceIdTask.GetModeByDeviceIdRequest(dev), null)));
	}

	@Test
	public void vodListFollowsTheSongEventsAndFeedsThePopularityBoards() throws Exception {
		String bind = server.bindGroup(dev, "g-" + dev, "G", null, null, null, true).requestId;
		assertTrue(ok(new ProofreadResultTask(ctx, new ProofreadResultTask.ProofreadResult("1", bind))));
		// orderSong returns the id of the new list entry, which the status reports below refer to.
		String entry = server.orderSong(dev, "s1", "Song", "Singer", "p1", "Nick", "head.png", "songs/s1.mp3", "songs/s1.lrc");
		SongsEntity song = vodList().get(0);
		assertEquals("Song", song.getSongName());
		// The file path is the media base joined with the relative path given to orderSong.
		assertEquals(BASE + "/media/songs/s1.mp3", song.getFilePath());
		assertTrue(ok(new ReceiveBoxMsgBySongTask(ctx, new ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongRequest(dev, entry, 1))));
		// Status 1 shows up as isDown "1" on the listed song.
		assertEquals("1", vodList().get(0).getIsDown());
		assertTrue(ok(new ReceiveBoxMsgBySongTask(ctx, new ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongRequest(dev, entry, 3))));
		// Status 3 removes the entry, so the list is then empty.
		assertTrue(vodList().isEmpty());
		// Reporting status 3 again for the removed entry yields false.
		assertFalse(ok(new ReceiveBoxMsgBySongTask(ctx, new ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongRequest(dev, entry, 3))));
		KtvPlayerModel top = ok(new GetPopularByRoomTask(ctx, new GetPopularByRoomTask.GetPoPularRequest(dev), null)).getItems().getList().get(0);
		assertEquals("Nick", top.nickName);
		// A single order by p1 gives that player a popularity of 1 on the room board.
		assertEquals(1, top.popular);
		CommonList<KtvPlayerModel> ktv = ok(new GetPopularByKtvTask(ctx, new GetPopularByRoomTask.GetPoPularRequest(dev), null)).getItems();
		assertEquals("p1", ktv.getList().get(0).playerId);
	}

	@Test
	public void groupLiveStartsBeatsAndEndsAndRefusesASecondRoom() throws Exception {
		String g = "g-" + dev;
		server.bindGroup(dev, g, "G", null, null, null, true);
		// Fetching the live config for box b1 returns BackendServer.RTMP_PREFIX as the play URL.
		assertEquals(BackendServer.RTMP_PREFIX, ok(new GetConfigForGroupLiveTask(ctx, new GetConfigForGroupLiveTask.GetConfigForGroupLiveTaskRequest("b1"))).get("playVideoUrl"));
		BaseBoxModel<GroupLiveCheck> started = ok(live(g, "b1", GroupLiveCheck.StartOrEnd.START, null));
		// START returns status "0" and the live message whose uid the later calls use.
		assertEquals("0", started.getItems().getStatus());
		String liveId = started.getItems().getLiveMessage().getUid();
		assertTrue(ok(new NoticeGroupLivingTask(ctx, new NoticeGroupLivingTask.NoticeGroupLivingTaskRequest(liveId, "b1"))));
		// After the notice, the group's live message shows one online.
		assertEquals(1, ok(new CheckGroupLiveTask(ctx, new CheckGroupLiveTask.CheckGroupLiveTaskRequest(g), null)).getItems().getLiveMessage().getOnline());
		// While b1 is live, a START from another box in the same group fails with E_LIVE_TAKEN.
		assertEquals(BackendServer.E_LIVE_TAKEN, failCode(live(g, "b2", GroupLiveCheck.StartOrEnd.START, null)));
		ok(live(g, "b1", GroupLiveCheck.StartOrEnd.END, liveId));
		// After END, the group check returns no live message.
		assertNull(ok(new CheckGroupLiveTask(ctx, new CheckGroupLiveTask.CheckGroupLiveTaskRequest(g), null)).getItems().getLiveMessage());
		// A notice for an ended live fails with E_NO_LIVE.
		assertEquals(BackendServer.E_NO_LIVE, failCode(new NoticeGroupLivingTask(ctx, new NoticeGroupLivingTask.NoticeGroupLivingTaskRequest(liveId, "b1"))));
		server.applyToGroup(g, false);
		// One application with false is counted as one pending check.
		assertEquals(1, ok(new GetGroupCheckCountTask(ctx, new GetGroupCheckCountTask.GetGroupCheckCountRequest(g))).totalCount);
		Activity gone = Robolectric.buildActivity(Activity.class).setup().get();
		gone.finish();
		// The task is given an activity that has already finished. None of the four callbacks
		// fires within 2 s, so run returns null.
		assertNull("a run whose activity is gone reaches no listener",
				run(new GetGroupCheckCountTask(gone, new GetGroupCheckCountTask.GetGroupCheckCountRequest(g)), 2000));
	}

	@Test
	public void liveCoverGoesUpThroughTheUploadToken() throws Exception {
		String g = "g-" + dev;
		server.bindGroup(dev, g, "G", null, null, null, true);
		String liveId = server.startLive(g, "b1", "room").uid;
		// The token request for "jpg" with 6 returns a request id and a list of tokens; only the
		// first token and its file name are used.
		TokenModel token = ok(new GetUploadPhotosTokenTask(ctx, new GetUploadPhotosTokenTask.GetUploadPhotosTokenRequest("jpg", 6)));
		File cover = File.createTempFile("cover", ".jpg");
		Files.write(cover.toPath(), new byte[] {1, 2, 3});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ok(new UpdateGroupLiveFrontCoverTask(activity, new UpdateGroupLiveFrontCoverTask.UpdateGroupLiveFrontCoverRequest(token.requestId,
				token.token_list.get(0).fileName, liveId, "b1", Collections.singletonMap(token.token_list.get(0).token, cover))));
		// The server stores the cover as the media base plus "upload/" and the token's file name.
		assertEquals(BASE + "/media/upload/" + token.token_list.get(0).fileName, server.groups.get(g).live.cover);
	}

	@Test
	public void cataloguesAndMediaComeFromWhatTheServerHolds() throws Exception {
		// The config gives the server one commodity (c1, "rose") and a free gift f1, which the
		// next two tasks read.
		server.config(JsonParser.parseString("{\"commoditys\":[{\"uid\":\"c1\",\"shortName\":\"rose\"}],\"freeGift\":{\"uid\":\"f1\"}}").getAsJsonObject());
		assertTrue(ok(new GetVirtualCommodityListTask(ctx)).contains("rose"));
		ok(new GetFreeGiftConfigTask(ctx, null));
		// The free-gift task stores the gift ids in preferences under "freegiftkeys".
		assertTrue(com.obtazo.library.util.PreferencesUtil.readString("freegiftkeys").contains("f1"));
		new File(server.mediaDir(), "temp").mkdirs();
		Files.write(new File(server.mediaDir(), "temp/99.zip").toPath(), new byte[] {1});
		// A file placed at temp/99.zip under the media dir is reported in the JSON as temp → "99"
		// → "temp/99.zip".
		assertEquals("temp/99.zip", JsonParser.parseString(ok(new GetGroupModelTask(ctx))).getAsJsonObject().getAsJsonObject("temp").get("99").getAsString());
		new File(server.mediaDir(), "carousel").mkdirs();
		Files.write(new File(server.mediaDir(), "carousel/a.jpg").toPath(), new byte[] {1});
		// The carousel URL is the media base joined with the file's path under the media dir.
		assertEquals(BASE + "/media/carousel/a.jpg", ok(new GetCarouselPicsTask(ctx, null)).getItems().getPicUrl().get(0));
		ok(new GetPopularConfigTask(ctx, null, null));
		// The popularity config fills the static Constants.list_level with 8 levels.
		assertEquals(8, Constants.list_level.size());
	}

	@Test
	public void boxReportsItsAddressesAndRecordings() throws Exception {
		ok(new UploadBoxIpTask(ctx, new UploadBoxIpTask.UploadBoxIpRequest(dev, "127.0.0.1", "127.0.0.1", "ktv")));
		ReceiveBoxVideoTask.ReceiveBoxVideoRequest video = new ReceiveBoxVideoTask.ReceiveBoxVideoRequest();
		video.deviceId = dev;
		video.name = "录像1";
		video.path = "/r1.mp4";
		video.size = 10;
		video.time = 31000;
		assertTrue(ok(new ReceiveBoxVideoTask(ctx, video)));
		assertEquals("http://127.0.0.1:8080/r1.mp4", server.device(dev).videos.get(0).get("url").getAsString());
	}

	@Test
	public void boundBoxSharesItsKfunListSongDbAndEffects() throws Exception {
		String box = ok(new BindTask(ctx, new BindTask.BindRequest(dev, server.homeStoreId, "", "room"), null)).getUid();
		File db = File.createTempFile("shinektv", ".db");
		// The temp file is deleted so that openOrCreateDatabase creates a fresh database at that
		// path.
		db.delete();
		SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
		sql.execSQL("CREATE TABLE version (v TEXT)");
		// The version row holds "v7", which GetKfunLatestSongFileVersion must return after the
		// upload.
		sql.execSQL("INSERT INTO version VALUES ('v7')");
		sql.close();
		ok(new UploadVodSongFileTask(ctx, new UploadVodSongFileTask.UploadVodSongFileRequest(box, db)));
		assertEquals("v7", ok(new GetKfunLatestSongFileVersion(ctx, new GetKfunLatestSongFileVersion.GetKfunLastestSongFileTask(box))));
		ok(new SetBoxLinkVODStatusTask(ctx, new SetBoxLinkVODStatusTask.SetBoxLinkVODStatusRequest(1, box)));
		SynchronizeVodListTask.SynchronizeVodListRequest sync = new SynchronizeVodListTask.SynchronizeVodListRequest();
		sync.boxId = box;
		sync.songIds = "k1,k2";
		ok(new SynchronizeVodListTask(ctx, sync));
		VodOrderSongTask.VodOrderSongRequest order = new VodOrderSongTask.VodOrderSongRequest();
		order.boxId = box;
		order.songId = "k3";
		assertTrue(ok(new VodOrderSongTask(ctx, order)));
		OperaCommandTask.OperaCommandRequest top = new OperaCommandTask.OperaCommandRequest();
		top.boxId = box;
		top.type = 4;
		top.songId = "k3";
		assertTrue(ok(new OperaCommandTask(ctx, top)));
		// The sync queues k1 and k2, the order appends k3, and OperaCommand type 4 on k3 moves it
		// ahead of k2, giving k1, k3, k2.
		assertEquals(List.of("k1", "k3", "k2"), server.device(dev).kfunQueue);
		// kfunLinked holds the status 1 sent by SetBoxLinkVODStatusTask.
		assertEquals(1, server.device(dev).kfunLinked);
		server.config(JsonParser.parseString("{\"effects\":[{\"uid\":\"e1\",\"name\":\"fog\",\"charset\":\"[]\",\"storeId\":\"" + server.homeStoreId + "\"}]}").getAsJsonObject());
		assertEquals("e1", ok(new GetAllStageEffectiveTask(ctx, new GetAllStageEffectiveTask.GetAllStageEffectiveRequest(server.homeStoreId), null)).getItems().get(0).getUid());
		assertTrue(ok(new ReceiveStageEffectiveFromBoxTask(ctx, new ReceiveStageEffectiveFromBoxTask.ReceiveStageEffectiveFromBoxRequest(box, "e1", "[]"))));
		// Effect e1 exists in the config and yields true; the unknown e9 yields false.
		assertFalse(ok(new ReceiveStageEffectiveFromBoxTask(ctx, new ReceiveStageEffectiveFromBoxTask.ReceiveStageEffectiveFromBoxRequest(box, "e9", "[]"))));
	}

	/**
	 * Fetches page 0 with 5 entries of this device's VOD list.
	 */
	private List<SongsEntity> vodList() throws Exception {
		BaseBoxModel<VodList> list = ok(new GetVodListByDeviceIdTask(ctx, new GetVodListByDeviceIdTask.GetVodListByDeviceIdRequest(dev, 0, 5)));
		return list.getItems().getList();
	}

	/**
	 * Builds a LiveForGroupTask for START or END; liveId is null for START and the live's uid for
	 * END.
	 */
	private LiveForGroupTask live(String g, String box, GroupLiveCheck.StartOrEnd which, String liveId) {
		LiveForGroupTask.LiveForGroupTaskRequest r = new LiveForGroupTask.LiveForGroupTaskRequest(g, 1, box, "room", "", "room:开启了直播", "{}");
		r.setLiveid(liveId);
		return new LiveForGroupTask(ctx, r, which, null);
	}

	// ---- running a task to its end ----

	private static <T extends Serializable> T ok(FenteriaTask<T> task) throws Exception {
		// The call passes unless the run failed, so a cancelled run also gets through, with a null
		// result. The cast is unchecked, so a wrong type argument shows up as ClassCastException
		// at the caller.
		Object[] out = call(task);
		assertNull("task failed: " + out[1], out[1]);
		return (T) out[0];
	}

	private static int failCode(FenteriaTask<?> task) throws Exception {
		// The failure slot holds the Integer code from onTaskFailed.
		Object[] out = call(task);
		assertNotNull("task did not fail", out[1]);
		return (Integer) out[1];
	}

	private static <T extends Serializable> Object[] call(FenteriaTask<T> task) throws Exception {
		// Gives the task 20 s, and fails if no callback arrived in that time.
		Object[] out = run(task, 20000);
		assertNotNull("task did not finish", out);
		return out;
	}

	/** Returns {result, failure code or null}, null if no listener heard of the run in time; idles the main looper while the worker runs. */
	private static <T extends Serializable> Object[] run(FenteriaTask<T> task, long millis) throws Exception {
		// Slot 0 holds the result and slot 1 the failure code. The latch lets the test thread wait
		// for whichever callback comes first.
		final Object[] out = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		task.addListenerWithOutPost(new OnTaskCompleteListener<T>() {
			public void onTaskComplete(T result) {
				out[0] = result;
				done.countDown();
			}

			// A load-more result is recorded the same way as a normal completion.
			public void onTaskLoadMoreComplete(T result) {
				onTaskComplete(result);
			}

			public void onTaskFailed(String msg, int code) {
				out[1] = code;
				done.countDown();
			}

			// A cancel releases the latch and leaves both slots null.
			public void onTaskCancel() {
				done.countDown();
			}
		});
		task.start();
		long end = System.currentTimeMillis() + millis;
		// The main looper is idled between 10 ms waits so that work posted to the main thread can
		// run; the loop ends when the latch opens or the deadline passes.
		while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idle();
		// A latch that is still closed means no callback arrived in time, which the caller sees as
		// null.
		return done.getCount() == 0 ? out : null;
	}
}
