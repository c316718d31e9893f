/*
 * Mutable record of one player whose public fields are read and written directly, with popular
 * defaulting to 0.
 */
package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

public class KtvPlayerModel extends AbsModel {

	public String guid;

	public String playerId;

	public String nickName;

	public String headPath;

	public int popular;

}
