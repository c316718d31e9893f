/*
 * Gson fills list from the reply's "list" array; getList returns that list, or null when the key
 * is absent.
 */
package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

import java.util.List;

/**
 * A list reply's items: {"list":[...]}.
 */
public class CommonList<T> extends AbsModel {
	private static final long serialVersionUID = -2300519376521547213L;

	private List<T> list;

	public List<T> getList() {
		return list;
	}
}
