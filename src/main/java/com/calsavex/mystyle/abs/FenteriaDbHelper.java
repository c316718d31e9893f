/*
 * Generic AbsDbHelper base for AbsDBModel types, passing through both constructors.
 */
package com.calsavex.mystyle.abs;

import com.obtazo.library.abs.AbsDBModel;
import com.obtazo.library.abs.AbsDbHelper;

public abstract class FenteriaDbHelper<T extends AbsDBModel> extends AbsDbHelper<T> {
	public FenteriaDbHelper() {
		super();
	}
	
	public FenteriaDbHelper(String uniqueId) {
		super(uniqueId);
	}
}
