/*
 * Exercises LightDeviceManager against an ordinary temporary file used as the serial device path.
 * One test opens the file, sends a light command and compares the exact bytes written to it. It
 * then waits for the reader thread to hand the same ten bytes to the listener, and checks that
 * sending fails after closing. The other test shows that a missing path makes openDevices fail and
 * that a send then returns false.
 */
package com.calsavex.serialeffectlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LightDeviceManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void lightFrameGoesToTheSerialDeviceAndRepliesReachTheListener() throws Exception {
		// A fresh empty file per test, so the bytes read back are only those this command wrote.
		File device = tmp.newFile("ttyS2");
		LightDeviceManager manager = new LightDeviceManager();
		manager.setDevPath(device.getPath());
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		final CountDownLatch frameBack = new CountDownLatch(1);
		// The listener may be handed the frame in several chunks. The bytes are therefore
		// collected, and the latch is released once at least ten have arrived, the frame's full
		// length.
		manager.setListener(new DeviceManagerListener() {
			@Override
			public void onReceiveData(byte[] data, int datalen) {
				received.write(data, 0, datalen);
				if (received.size() >= 10) {
					frameBack.countDown();
				}
			}
		});
		assertTrue(manager.openDevices());

		assertTrue(manager.turnOnLight((byte) 1, (short) 300));

		// The exact ten bytes expected for light 1 with value 300. readAllBytes also checks that
		// nothing else was written to the file.
		byte[] frame = {0x55, (byte) 0xAA, 0x00, 0x06, 0x00, 0x01, 0x01, 0x01, 0x2C, 0x2B};
		assertArrayEquals(frame, Files.readAllBytes(device.toPath()));
		// The device file loops back what was written: the reader thread hands it to the listener.
		assertTrue(frameBack.await(5, TimeUnit.SECONDS));
		assertArrayEquals(frame, received.toByteArray());
		manager.closeDevices();
		// After closeDevices the same command must be refused.
		assertFalse(manager.turnOnLight((byte) 1, (short) 300));
	}

	@Test
	public void missingDeviceFailsToOpenAndSendsNothing() {
		LightDeviceManager manager = new LightDeviceManager();
		manager.setDevPath(new File(tmp.getRoot(), "absent").getPath());

		// With no file at the path, opening reports failure, and the command is refused instead of
		// throwing.
		assertFalse(manager.openDevices());
		assertFalse(manager.turnOnLight((byte) 1, (short) 300));
	}
}
