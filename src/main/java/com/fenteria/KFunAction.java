package com.fenteria;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A command to the KFun console: one HTTP GET to its port 4777 (where it also serves the song DB).
 * play() blocks, so it is called from a worker thread.
 */
public abstract class KFunAction {
	private static final int PORT = 4777;
	protected final String mIp;

	protected KFunAction(String ip) {
		mIp = ip;
	}

	/** Path and query of the command, e.g. "/pannel?button=next". */
	protected abstract String getCommand();

	public void play() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL("http://" + mIp + ":" + PORT + getCommand()).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				in.close();
			}
			System.out.println("kfun " + getCommand() + " --> " + code);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
