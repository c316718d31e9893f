package com.obtazo.library.model;

import com.obtazo.library.abs.AbsDBModel;

/**
 * Progress of an unfinished download, kept so it can resume; uid is the URL.
 */
public final class DownloadInfo extends AbsDBModel {
	private static final long serialVersionUID = 1L;

	/** Offset to resume the body from. */
	public long start;
	/** Bytes of the body written so far. */
	public long read;
	/** Bytes of the file's tail written so far (media files fetch the tail first). */
	public long end;
	public int percent;
	public float newPercent;

	public DownloadInfo() {
	}

	public DownloadInfo(String url) {
		this.uid = url;
	}
}
