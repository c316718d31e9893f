/*
 * Wraps a list of SongsEntity behind a getter and setter. The list stays null until set, and the
 * setter stores the caller's list itself.
 */
package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

import java.util.List;

public class VodList extends AbsModel {
	private static final long serialVersionUID = -3672902592305112497L;

	private List<SongsEntity> list;

	public List<SongsEntity> getList() {
		return list;
	}

	public void setList(List<SongsEntity> list) {
		this.list = list;
	}
}
