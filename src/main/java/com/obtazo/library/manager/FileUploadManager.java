/*
 * Static registry from file path to CustomMultipartEntity, kept in a MyWeakHashMap so other code
 * can look up the entity of an upload by its path and drop it when finished.
 */
package com.obtazo.library.manager;

import com.obtazo.library.entity.CustomMultipartEntity;
import com.obtazo.library.util.MyWeakHashMap;

public final class FileUploadManager {
	public static final MyWeakHashMap<String, CustomMultipartEntity> uploadEntities = new MyWeakHashMap<String, CustomMultipartEntity>();

	public static void addEntity(String filePath, CustomMultipartEntity entity) {
		uploadEntities.put(filePath, entity);
	}

	public static CustomMultipartEntity getEntity(String filePath) {
		return uploadEntities.get(filePath);
	}

	public static void removeEntity(String path) {
		uploadEntities.remove(path);
	}
}
