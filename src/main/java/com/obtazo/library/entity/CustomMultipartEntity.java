/*
 * Sends a UTF-8, browser-compatible multipart body and, when a listener is given, wraps the output
 * stream so that every write passes its bytes on and then reports the running count. The percent
 * is taken from getContentLength: 250 of 1000 bytes gives 25, and an unknown or zero length gives
 * 0. The count starts at 0 on each writeTo call, so a body written twice reports from zero again.
 */
package com.obtazo.library.entity;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A multipart form body that reports how many bytes have been written while it is sent.
 */
public class CustomMultipartEntity extends MultipartEntity {

	public interface OnFileUploadProgressListener {
		void transferred(long totalBytes, long transferredBytes, int percent);
	}

	private final OnFileUploadProgressListener listener;

	public CustomMultipartEntity(OnFileUploadProgressListener listener) {
		super(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// With no listener, the body is written straight through with no counting.
		if (listener == null) {
			super.writeTo(outstream);
			return;
		}
		final long total = getContentLength();
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Bytes are counted only after the underlying write returns, so a failed write is
				// never reported.
				out.write(b, off, len);
				count(len);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				count(1);
			}

			private void count(int len) {
				transferred += len;
				listener.transferred(total, transferred, total > 0 ? (int) (transferred * 100 / total) : 0);
			}
		});
	}
}
