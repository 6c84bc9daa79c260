package com.bridetec.cameralib.recorder

/**
 * Holds each frame until its presentation time, counted from the first frame, which is shown at
 * once. One instance serves one playback.
 */
class SpeedControlCallback : MoviePlayer.FrameCallback {
    private var startNanos = -1L
    private var firstPresentationUsec = 0L

    override fun preRender(presentationTimeUsec: Long) {
        if (startNanos < 0) {
            startNanos = System.nanoTime()
            firstPresentationUsec = presentationTimeUsec
            return
        }
        val dueNanos = startNanos + (presentationTimeUsec - firstPresentationUsec) * 1000
        val waitNanos = dueNanos - System.nanoTime()
        if (waitNanos > 0) {
            Thread.sleep(waitNanos / 1_000_000, (waitNanos % 1_000_000).toInt())
        }
    }

    override fun postRender() {
    }
}
