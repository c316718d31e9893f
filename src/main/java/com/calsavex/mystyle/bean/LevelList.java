/*
 * Holds the level table, which each new instance fills by parsing an embedded JSON array with
 * Gson, and which setList can swap out whole.
 */
package com.calsavex.mystyle.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtazo.library.abs.AbsModel;

import java.util.ArrayList;

public class LevelList extends AbsModel {

	/**
	 * The array lists eight levels, uids 1001 to 1008 with level 1 to 8, and value thresholds
	 * rising 0, 500, 1000, 2000, 4000, 6000, 8000, 10000. The TypeToken keeps the element type so
	 * Gson builds LevelModel objects rather than maps, and the parse runs again for every
	 * instance.
	 */
	private ArrayList<LevelModel> level = new Gson().fromJson("[{\"uid\":\"1001\",\"level\":1,\"name\":\"\u4e00\u683c\",\"value\":0},{\"uid\":\"1002\",\"level\":2,\"name\":\"\u4e8c\u683c\",\"value\":500},{\"uid\":\"1003\",\"level\":3,\"name\":\"\u4e09\u683c\",\"value\":1000},{\"uid\":\"1004\",\"level\":4,\"name\":\"\u56db\u683c\",\"value\":2000},{\"uid\":\"1005\",\"level\":5,\"name\":\"\u4e94\u683c\",\"value\":4000},{\"uid\":\"1006\",\"level\":6,\"name\":\"\u516d\u683c\",\"value\":6000},{\"uid\":\"1007\",\"level\":7,\"name\":\"\u4e03\u683c\",\"value\":8000},{\"uid\":\"1008\",\"level\":8,\"name\":\"\u516b\u683c\",\"value\":10000}]",
			new TypeToken<ArrayList<LevelModel>>() {
			}.getType());

	public ArrayList<LevelModel> getList() {
		return level;
	}

	public void setList(ArrayList<LevelModel> list) {
		this.level = list;
	}

}
