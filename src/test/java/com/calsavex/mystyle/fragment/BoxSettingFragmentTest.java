/*
 * Checks BoxSettingFragment's preview-size helpers directly and then its app-update entry end to
 * end. The update test starts a local backend on the port of the ktvbox.requestUrl system property
 * and publishes a random 200000-byte package as version 2. It then opens the settings screen,
 * clicks the entry, accepts the dialog, and expects an install intent for a file holding exactly
 * those bytes, with the progress dialog at 100 and hidden. waitFor connects the background
 * download to the main looper.
 */
package com.calsavex.mystyle.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;

import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.launcher.BoxSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BoxSettingFragmentTest {

	@Test
	public void theBestPreviewSizeIsTheDefaultWhenOfferedElseTheFirstOne() {
		// Null and empty arrays both give null. Otherwise 1280*720 wins wherever it appears in the
		// array, and without it the first entry is returned.
		assertNull(BoxSettingFragment.getBestPreviewSize(null));
		assertNull(BoxSettingFragment.getBestPreviewSize(new String[0]));
		assertEquals("1280*720", BoxSettingFragment.getBestPreviewSize(new String[] {"640*480", "1280*720"}));
		assertEquals("640*480", BoxSettingFragment.getBestPreviewSize(new String[] {"640*480", "320*240"}));
	}

	@Test
	public void eachCameraOffersTheConfiguredSizesItSupportsInTheConfiguredOrder() {
		// Robolectric's camera supports 320x240 and 640x480; camera 0 uses the back list, camera 1 the front list
		assertArrayEquals(new String[] {"640*480"}, BoxSettingFragment.getSupportPreSize(0));
		assertArrayEquals(new String[] {"640*480", "320*240"}, BoxSettingFragment.getSupportPreSize(1));
	}

	@Test
	public void theUpdateEntryDownloadsTheNewerVersionTheBackendOffersAndInstallsIt() throws Exception {
		// The backend listens on the port the app is configured to call, so the app's requests
		// reach it without further setup.
		BackendServer backend = BackendServer.start(URI.create(System.getProperty("ktvbox.requestUrl")).getPort());
		byte[] apk = new byte[200000];
		// The fixed seed makes the package bytes the same on every run.
		new Random(2).nextBytes(apk);
		File file = new File(backend.mediaDir(), "update/ktvbox-2.apk");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), apk);
		// Offers version 2, named 2.0, at a path relative to the backend's media directory.
		backend.setLatestVersion(2, "2.0", "update/ktvbox-2.apk");
		Activity settings = Robolectric.setupActivity(BoxSettingActivity.class);
		Preference entry = ((BoxSettingFragment) settings.getFragmentManager().findFragmentById(R.id.fg_box_setting))
				.findPreference("check_app_update");

		// The listener is called directly instead of through a click on the list row.
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Accepting the dialog starts the download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitFor(() -> app.peekNextStartedActivity() != null);

		Intent install = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Comparing the bytes shows the file was written in full, not only created.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		backend.stop();
	}

	/**
	 * Polls up to 500 times with a 10 ms sleep each time, about five seconds in all. Each round
	 * runs the pending main-looper tasks so that results posted back from background threads are
	 * delivered. The final assert fails the test if the condition never held.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
