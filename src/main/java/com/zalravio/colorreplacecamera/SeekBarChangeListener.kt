/*
 * Turns seek-bar movement into a new splash filter strength. The progress is offset by the
 * configuration's minimum and stored as its current value. That value goes, with the activity's
 * picked and replacement colors, into a new filter, and then a render is requested.
 */
package com.zalravio.colorreplacecamera

import android.graphics.Color
import android.widget.SeekBar
import com.bridetec.cameralib.filter.ConfigurationFilter
import com.zalravio.colorreplacecamera.filter.SplashFilter

class SeekBarChangeListener(private val configuration:ConfigurationFilter.Configuration,
                            private val activity:MainActivity) :
    SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress starts at 0, so adding minimumValue shifts it into the configured range:
        // progress 10 with a minimum of 5 gives 15.
        configuration.currentValue = (progress + configuration.minimumValue)
        // Each 0..255 channel becomes 0..1000, so 255 becomes 1000, and MIN_VALUE is passed
        // through when that color is unset.
        activity.binding.glSurface.mRenderer.changeFilter(
            SplashFilter(configuration.currentValue,
                // color channels scaled to 0..1000, MIN_VALUE when no color is selected
                if (activity.pickedColor!=Integer.MIN_VALUE)
                (Color.red(activity.pickedColor) / 255f * 1000).toInt() else Integer.MIN_VALUE,
                if (activity.pickedColor!=Integer.MIN_VALUE)
                (Color.green(activity.pickedColor) / 255f * 1000).toInt() else Integer.MIN_VALUE,
                if (activity.pickedColor!=Integer.MIN_VALUE)
                (Color.blue(activity.pickedColor) / 255f * 1000).toInt() else Integer.MIN_VALUE,
                if (activity.replacementColor!=Integer.MIN_VALUE)
                (Color.red(activity.replacementColor) / 255f * 1000).toInt() else Integer.MIN_VALUE,
                if (activity.replacementColor!=Integer.MIN_VALUE)
                (Color.green(activity.replacementColor) / 255f * 1000).toInt() else Integer.MIN_VALUE,
                if (activity.replacementColor!=Integer.MIN_VALUE)
                (Color.blue(activity.replacementColor) / 255f * 1000).toInt() else Integer.MIN_VALUE
            )
        )

        // A render is requested whether or not a bitmap is loaded.
        activity.binding.glSurface.requestRender()


    }

    /**
     * Start and stop of touch need no handling, since every change is applied in
     * onProgressChanged.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {


    }
}
