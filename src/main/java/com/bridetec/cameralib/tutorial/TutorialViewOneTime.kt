/*
 * Showing and hiding a step only toggle its view's visibility, but hiding also stores the tag as
 * true in the app's private "tutorial" preferences. wasSeen reads that flag back, so a step hidden
 * once counts as seen on later launches. Steps are made only through the Builder.
 */
package com.bridetec.cameralib.tutorial

import android.content.Context
import android.view.View

/**
 * One tutorial step: its view stays hidden until shown; once hidden it is remembered by its tag.
 */
class TutorialViewOneTime private constructor(
    val view: View,
    val tag: String,
    val direction: Int
) {
    /**
     * A getter, so the preferences are fetched through the view's context on every call.
     */
    private val prefs get() = view.context.getSharedPreferences("tutorial", Context.MODE_PRIVATE)

    init {
        view.visibility = View.GONE
    }

    fun show() {
        view.visibility = View.VISIBLE
    }

    fun hide() {
        view.visibility = View.GONE
        // apply writes in the background; wasSeen already sees the new value in memory.
        prefs.edit().putBoolean(tag, true).apply()
    }

    fun wasSeen(): Boolean = prefs.getBoolean(tag, false)

    class Builder {
        private var view: View? = null
        private var tag = ""
        private var direction = 0

        fun setView(view: View) = apply { this.view = view }
        fun setTag(tag: String) = apply { this.tag = tag }
        fun setDirection(direction: Int) = apply { this.direction = direction }
        // Throws if setView was never called.
        fun build() = TutorialViewOneTime(view!!, tag, direction)
    }

    companion object {
        fun getBuilder() = Builder()
    }
}
