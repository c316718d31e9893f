package com.obtazo.library;

import com.obtazo.library.abs.AbsApplication;

/** The library's own application base, booted as Robolectric's application for these tests. */
public class TestApp extends AbsApplication {
}
