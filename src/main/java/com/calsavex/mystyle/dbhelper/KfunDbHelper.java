/*
 * Points at "shinektv.db" in the app cache directory. It reports whether that file exists and
 * reads the first column of the first row of its version table. Call isDbExist first, because
 * getVersion opens the file directly.
 */
package com.calsavex.mystyle.dbhelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calsavex.mystyle.application.MApplication;

import java.io.File;

public final class KfunDbHelper {

	private File mDbFile;

	public KfunDbHelper() {
		mDbFile = new File(MApplication.getInstance().getCacheDir(), "shinektv.db");
	}

	public boolean isDbExist() {
		return mDbFile.exists();
	}

	public String getVersion() {
		String ret = null;
		// openDatabase throws an SQLiteException when the file cannot be opened, for example when
		// it is missing.
		final SQLiteDatabase db = SQLiteDatabase.openDatabase(mDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		if (db != null && db.isOpen()) {
			Cursor cursor = db.rawQuery("SELECT * FROM version", new String[] {});
			if (cursor != null) {
				if (cursor.moveToNext()) {
					// An empty version table leaves ret null, so the method then returns null.
					ret = cursor.getString(0);
				}
				cursor.close();
			}
			db.close();
		}
		return ret;
	}

}
