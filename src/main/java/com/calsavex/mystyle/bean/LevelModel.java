/*
 * One row of the level table, whose public fields Gson fills by name from the keys uid, level,
 * name and value.
 */
package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

public class LevelModel extends AbsModel {
	public String uid;
	public int level;
	public String name;
	public int value; // 升级所需魅力值
}
