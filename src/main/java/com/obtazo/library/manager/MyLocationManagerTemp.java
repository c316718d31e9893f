/*
 * Declares an empty final class with no fields or methods.
 */
package com.obtazo.library.manager;

public final class MyLocationManagerTemp {
}
