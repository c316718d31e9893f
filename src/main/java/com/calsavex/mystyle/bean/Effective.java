package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

/**
 * A stage effect / prop. charset is a JSON array string of BaseCharSet, sent to the serial
 * effect device as it is; resource and sounds are paths under mediaUrl.
 */
public class Effective extends AbsModel {
	private static final long serialVersionUID = -6148327016720353018L;

	private String uid;
	private String name;
	private String tag;
	private String resource;
	private String sounds;
	private String charset;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getTag() {
		return tag;
	}

	public String getResource() {
		return resource;
	}

	public String getSounds() {
		return sounds;
	}

	public String getCharset() {
		return charset;
	}
}
