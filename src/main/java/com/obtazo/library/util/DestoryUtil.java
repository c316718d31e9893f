package com.obtazo.library.util;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class DestoryUtil {

	private DestoryUtil() {
	}

	/**
	 * Clears the view fields declared by the owner's own classes, so a destroyed screen does not
	 * keep its views alive.
	 */
	public static void onDestory(Object owner) {
		for (Class<?> c = owner.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && View.class.isAssignableFrom(f.getType())) {
					try {
						f.setAccessible(true);
						f.set(owner, null);
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
