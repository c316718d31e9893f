package com.obtazo.library.listener;

/**
 * Result of an AbsTask run.
 */
public interface OnTaskCompleteListener<T> {

	void onTaskComplete(T result);

	void onTaskLoadMoreComplete(T result);

	void onTaskFailed(String error, int code);

	void onTaskCancel();
}
