/*
 * Special effect request body built on AbsModel. It carries an action code, a nickname and a uid,
 * readable only through getters.
 */
package com.calsavex.mystyle.controller.model;

import com.obtazo.library.abs.AbsModel;

/**
 * 特效的请求类型
 */
public class BoxCommandBodyForSpecialEffect extends AbsModel {

	private static final long serialVersionUID = -240869607289806192L;

	private int action;
	private String nickName;
	private String uid;

	public int getAction() {
		return action;
	}

	public String getNickName() {
		return nickName;
	}

	public String getUid() {
		return uid;
	}

}
