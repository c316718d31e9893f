// Stand-in for the ChinaNetCenter (Wangsu) cloud-storage SDK's FileUploader. On a background thread it
// posts the file as multipart/form-data (fields "token" and "file") to the URL in the system property
// ktvbox.uploadUrl (default: ktvbox.requestUrl's /upload, the local backend stand-in) and reports to the listener there.
package com.chinanetcenter.wcs.android.api;

import com.chinanetcenter.wcs.android.entity.OperationMessage;
import com.chinanetcenter.wcs.android.listener.FileUploaderListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUploader {

	public static void upload(final String token, final File file, final FileUploaderListener listener) {
		new Thread("FileUploader") {
			@Override
			public void run() {
				try {
					String boundary = "----wcs" + System.currentTimeMillis();
					byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token
							+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
							+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
					byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
					int total = (int) file.length();
					HttpURLConnection conn = (HttpURLConnection) new URL(
							System.getProperty("ktvbox.uploadUrl", System.getProperty("ktvbox.requestUrl", "http://127.0.0.1:18000") + "/upload")).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					conn.setFixedLengthStreamingMode(head.length + total + tail.length);
					OutputStream out = conn.getOutputStream();
					out.write(head);
					InputStream in = new FileInputStream(file);
					byte[] buffer = new byte[8192];
					int done = 0;
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						done += n;
						listener.onProgress(done, total);
					}
					in.close();
					out.write(tail);
					out.close();
					int status = conn.getResponseCode();
					if (status / 100 != 2) {
						listener.onFailure(new OperationMessage(status, conn.getResponseMessage()));
						return;
					}
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					InputStream response = conn.getInputStream();
					for (int n; (n = response.read(buffer)) > 0; ) {
						body.write(buffer, 0, n);
					}
					response.close();
					JSONObject json;
					try {
						json = new JSONObject(body.toString("UTF-8"));
					} catch (Exception e) {
						json = new JSONObject();
					}
					listener.onSuccess(status, json);
				} catch (Exception e) {
					listener.onFailure(new OperationMessage(-1, e.toString()));
				}
			}
		}.start();
	}
}
