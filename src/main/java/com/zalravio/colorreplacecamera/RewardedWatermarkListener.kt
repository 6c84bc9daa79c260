/*
 * When a reward is granted, turns off the watermark both for saving and for the GL capture render.
 */
package com.zalravio.colorreplacecamera

import ads.OnRewardListener

class RewardedWatermarkListener(private val activity: MainActivity) : OnRewardListener {
    override fun onRewarded() {
        activity.saveWithWatermark = false
        activity.captureGLRender.drawWatermark = false
    }
}
