package com.calsavex.mystyle.controller;

import com.calsavex.mystyle.bean.Effective;

/**
 * Receives the last listed effective once its box task reports back.
 */
public interface EffectiveControllerListener {
    void onReceiveStageEffectiveComplete(Effective effective);

}
