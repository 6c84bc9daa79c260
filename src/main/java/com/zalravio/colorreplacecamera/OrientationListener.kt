/*
 * Maps raw device angles into four screen rotations stored on the activity, and asks the activity
 * to rotate its icons only when the bucket changes.
 */
package com.zalravio.colorreplacecamera

import android.view.OrientationEventListener

class OrientationListener(
    private val activity:MainActivity,
    application: UniqColorApplication
) :
    OrientationEventListener(application) {
    /**
     * Buckets device angles into 90-degree screen rotations; the exact boundary angles 45, 135,
     * 225 and 315 fall to 0.
     */
    override fun onOrientationChanged(orientation: Int) {
        val prevScreenOrientation = activity.screenOrientation

        // The screen value counter-rotates the device angle: 100 gives 270 and 200 gives 180.
        // ORIENTATION_UNKNOWN (-1) falls to the else branch as 0.
        if(orientation in 46..134) {
            activity.screenOrientation = 270
        } else if(orientation in 136..224) {
            activity.screenOrientation = 180
        } else if(orientation in 226..314) {
            activity.screenOrientation = 90
        } else {
            activity.screenOrientation = 0
        }

        // Comparing with the previous value keeps icons from being rotated again on every sensor
        // event.
        if(prevScreenOrientation != activity.screenOrientation){
            activity.rotateIcons(activity.screenOrientation)
        }
    }
}
