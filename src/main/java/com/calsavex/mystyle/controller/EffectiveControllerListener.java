package com.calsavex.mystyle.controller;

import com.calsavex.mystyle.bean.Effective;

/**
 * Receives the last listed effective once every box task has reported back.
 */
public interface EffectiveControllerListener {
    void onReceiveStageEffectiveComplete(Effective effective);

}
