/*
 * Builds a full media URL from a stored path: null-like or blank input becomes empty, values
 * starting with http are kept as they are, and any other path gets the configured media base
 * prefixed.
 */
package com.calsavex.mystyle.utils;

import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.StringUtil;

/**
 * 文件操作工具类
 */
public final class FileUtils extends FileUtil {

	
	public static String getMediaUrl(String relativePath) {
		if (relativePath == null || relativePath.equals("null") || relativePath.equals("<null>") || relativePath.trim().length() == 0) {
				relativePath = "";
			} else {
			if(!relativePath.trim().toLowerCase().startsWith("http")){
				String url = Constants.SERVER_URLS.get("mediaUrl");
				if(!StringUtil.isEmpty(url))   {
					// A slash is added only when neither side has one: base "x" plus "img/a.jpg"
					// gives "x/img/a.jpg".
					if (!relativePath.startsWith("/") && !url.endsWith("/")) {					
						relativePath = url + "/" + relativePath;
					} else {
						relativePath = url  + relativePath;
					}
				} 
			}
		}
		return relativePath;
	}

	
}
