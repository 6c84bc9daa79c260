/*
 * Frame layout that inflates touch_tutorial_layout into itself and calls next on the assigned
 * TutorialManager when the touchGotit text view is clicked.
 */
package com.zalravio.colorreplacecamera

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.bridetec.cameralib.tutorial.TutorialManager

class TouchTutorialView  @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr) {


    /**
     * Assigned by the caller after construction; while it is null, clicks do nothing.
     */
    var tutorialManager: TutorialManager? = null

    init {
        // Skipped in the layout editor preview, so nothing is inflated there.
        if (!isInEditMode) {
            LayoutInflater.from(context).inflate(R.layout.touch_tutorial_layout, this)

            findViewById<TextView>(R.id.touchGotit).setOnClickListener {
              tutorialManager?.next()
            }        }
    }





}
