package com.obtazo.library.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateUtil {
	/**
	 * Date and time without separators, safe inside file names (e.g. 20160102_030405).
	 */
	public static final SimpleDateFormat sdf5 = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

	private DateUtil() {
	}
}
