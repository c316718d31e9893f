/*
 * Shows the HDMI input on a TextureView while this screen is open, with video and audio both
 * turned on once at creation. The shared HDMIInputController instance is set up in onCreate and
 * released in onDestroy.
 */
package com.calsavex.mystyle.ktvbox.launcher;

import android.os.Bundle;
import android.view.TextureView;

import com.calsavex.mystyle.abs.FenteriaActivity;
import com.calsavex.mystyle.controller.HDMIInputController;
import com.calsavex.mystyle.ktvbox.R;

public class HdmiInActivity extends FenteriaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdmi_in);
        // The TextureView must exist, so this runs after setContentView.
        HDMIInputController.getInstance().init(this, ((TextureView) findViewById(R.id.camera_surface)));
        HDMIInputController.getInstance().setVideoEnable(true);
        HDMIInputController.getInstance().setAudioEnable(true);
    }

    @Override
    protected void onDestroy() {
        // The controller is released before the base class tears down the activity.
        HDMIInputController.getInstance().onDestroy();
        super.onDestroy();
    }
}
