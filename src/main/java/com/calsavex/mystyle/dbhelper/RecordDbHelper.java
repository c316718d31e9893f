/*
 * Stores Record beans in "table_record" through AbsDbHelper, with needAutoincrement returning
 * true.
 */
package com.calsavex.mystyle.dbhelper;

import com.calsavex.mystyle.bean.Record;
import com.obtazo.library.abs.AbsDbHelper;

/**
 * 录音数据操作类
 */
public final class RecordDbHelper extends AbsDbHelper<Record> {

	@Override
	protected String getTabName() {
		return "table_record";
	}

	@Override
	protected boolean needAutoincrement() {
		return true;
	}

}
