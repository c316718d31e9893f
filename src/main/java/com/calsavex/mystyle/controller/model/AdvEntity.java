/*
 * Gson fills picUrl from the reply's array; getPicUrl returns that list, or null when the key is
 * missing.
 */
package com.calsavex.mystyle.controller.model;

import com.obtazo.library.abs.AbsModel;

import java.util.List;

/**
 * Carousel pictures of the box: {"picUrl":[url,...]}.
 */
public class AdvEntity extends AbsModel {
	private static final long serialVersionUID = -8113263574203622157L;

	private List<String> picUrl;

	public List<String> getPicUrl() {
		return picUrl;
	}
}
