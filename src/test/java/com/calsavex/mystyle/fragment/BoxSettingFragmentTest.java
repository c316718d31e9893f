package com.calsavex.mystyle.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxSettingFragmentTest {

	@Test
	public void theBestPreviewSizeIsTheDefaultWhenOfferedElseTheFirstOne() {
		assertNull(BoxSettingFragment.getBestPreviewSize(null));
		assertNull(BoxSettingFragment.getBestPreviewSize(new String[0]));
		assertEquals("1280*720", BoxSettingFragment.getBestPreviewSize(new String[] {"640*480", "1280*720"}));
		assertEquals("640*480", BoxSettingFragment.getBestPreviewSize(new String[] {"640*480", "320*240"}));
	}

	@Test
	public void eachCameraOffersTheConfiguredSizesItSupportsInTheConfiguredOrder() {
		// Robolectric's camera supports 320x240 and 640x480; camera 0 uses the back list, camera 1 the front list
		assertArrayEquals(new String[] {"640*480"}, BoxSettingFragment.getSupportPreSize(0));
		assertArrayEquals(new String[] {"640*480", "320*240"}, BoxSettingFragment.getSupportPreSize(1));
	}
}
