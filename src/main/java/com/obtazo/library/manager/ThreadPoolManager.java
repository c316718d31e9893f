package com.obtazo.library.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Worker pools for image loading and file downloads. Both grow as needed: image jobs may wait
 * while a list scrolls, and a download job may wait for another download.
 */
public final class ThreadPoolManager {
	private static final ExecutorService imagePool = Executors.newCachedThreadPool();
	private static final ExecutorService downloadPool = Executors.newCachedThreadPool();

	private ThreadPoolManager() {
	}

	public static void imageExecute(Runnable r) {
		imagePool.execute(r);
	}

	public static void downloadExecute(Runnable r) {
		downloadPool.execute(r);
	}
}
