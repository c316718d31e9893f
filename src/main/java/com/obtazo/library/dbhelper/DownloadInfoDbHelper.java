/*
 * Supplies AbsDbHelper with the table name used for DownloadInfo rows.
 */
package com.obtazo.library.dbhelper;

import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.model.DownloadInfo;

public final class DownloadInfoDbHelper extends AbsDbHelper<DownloadInfo> {

	@Override
	protected String getTabName() {
		return "table_download_info";
	}
}
