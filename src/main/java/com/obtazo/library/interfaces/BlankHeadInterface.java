/*
 * Contract for a view that stores and reports the height of a blank header.
 */
package com.obtazo.library.interfaces;

/**
 * 适配空白头部
 */
public interface BlankHeadInterface {

	void setBlankHeaderHeight(int blankHeight);

	int getBlankHeaderHeight();

}
