/*
 * Reacts to color-picker selections by storing the chosen color as the activity's replacement
 * color, then rebuilding the splash filter from the picked and replacement colors. A boolean
 * reference shared with the caller marks a programmatic color change, so that callback skips the
 * user-side effects. The listener clears the flag after every call, so only one callback is
 * skipped. All state it reads and writes lives on the activity: the binding, pickedColor,
 * replacementColor, the renderer and the tutorial manager.
 */
package com.zalravio.colorreplacecamera

import android.graphics.Color
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.bridetec.cameralib.utils.debounce
import com.zalravio.colorreplacecamera.filter.SplashFilter
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import com.skydoves.colorpickerview.listeners.ColorPickerViewListener
import kotlin.jvm.internal.Ref

/**
 * justSetListener is held by reference, so a flag set by the code that changes the picker's color
 * is seen here, and the reset below is seen there.
 */
class ColorPickedListener(private val justSetListener: Ref.BooleanRef,
                          private val activity:MainActivity) :
    ColorEnvelopeListener,ColorPickerViewListener {
    override fun onColorSelected(envelope: ColorEnvelope?, fromUser: Boolean) {
        // A programmatic set leaves replacementColor and the tutorial untouched; the filter below is
        // rebuilt either way.
        if(!justSetListener.element) {
            activity.binding.removeColorPicker1View.visibility =
                View.VISIBLE
            // A null envelope stores Integer.MIN_VALUE, the same marker the filter arguments below
            // test for an unset color.
            activity.replacementColor = envelope?.color ?: Integer.MIN_VALUE

            // The tutorial advance goes through debounce with a 100 ms delay in the activity's
            // lifecycle coroutine context.
            debounce(100L, activity.lifecycleScope.coroutineContext) {
                activity.tutorialManager.next(
                )
            }
        }
        // Reset before the filter is rebuilt, so the next callback counts as user-driven unless
        // the flag is set again.
        justSetListener.element =false
        // Strength is fixed at 25 here, while the seek-bar listener passes its configured value.
        // For example, a channel of 128 becomes (128 / 255f * 1000).toInt() = 501.
        activity.binding.glSurface.mRenderer.changeFilter(
            SplashFilter(25,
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

        // A render is requested only once a bitmap exists; otherwise the new filter is set and no
        // render is asked for here.
        if (activity.bitmap!=null) {
            activity.binding.glSurface.requestRender()
        }

    }
}
