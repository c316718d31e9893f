/*
 * Checks the box receiver's two jobs. A restart action starts the loading activity in a new task
 * after a delay. A connectivity change broadcasts a local log line saying whether any network is
 * connected. Both tests call onReceive directly with the test application as context. Results are
 * read through shadows and through a receiver registered for the local-log action.
 */
package com.calsavex.mystyle.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calsavex.mystyle.ktvbox.LoadingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BoxReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theRestartActionOpensTheLauncherScreenInANewTaskThreeSecondsLater() throws Exception {
		new BoxReceiver().onReceive(app, new Intent(BoxBroadcastAction.ACTION_RESTART_MYSTYLE));
		// Real sleeps bracket the delay. After one second nothing may have started yet, and after
		// four seconds in all the start must have happened, which fits a delay of about three
		// seconds.
		Thread.sleep(1000);
		assertNull(shadowOf(app).peekNextStartedActivity());
		Thread.sleep(3000);
		// getNextStartedActivity consumes the intent it returns, while the peek above leaves the
		// queue as it was.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void aConnectivityChangeIsLoggedWithWhetherAnyNetworkIsConnected() {
		final List<String> logs = new ArrayList<>();
		// Collects the "log" extra of every local-log broadcast, in arrival order.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				logs.add(intent.getStringExtra("log"));
			}
		}, new IntentFilter(BoxBroadcastAction.ACTION_LOCAL_LOG));
		BoxReceiver receiver = new BoxReceiver();
		// The first call sees the shadow's default networks and is expected to log "true", so at
		// least one of them counts as connected.
		receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks every network type the manager knows as disconnected, so the second call can find
		// none connected and log "false".
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
		}
		receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the queued local broadcasts to the collector before the
		// list is compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("true", "false"), logs);
	}
}
