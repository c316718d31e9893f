package com.obtazo.library.interfaces;

/**
 * A list that offers both pull-to-refresh and load-more.
 */
public interface LoadMoreRefreshable extends Refreshable, LoadMoreable {
}
