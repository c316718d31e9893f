/*
 * Settings screen that only inflates activity_boxsetting; any behaviour comes from that layout and
 * the base activity.
 */
package com.calsavex.mystyle.ktvbox.launcher;

import android.os.Bundle;

import com.calsavex.mystyle.abs.FenteriaActivity;
import com.calsavex.mystyle.ktvbox.R;

/**
 * @DESCRIPTION : 盒子设置页面
 */
public final class BoxSettingActivity extends FenteriaActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_boxsetting);
	}
}
