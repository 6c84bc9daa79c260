/*
 * Gives a filter UI component one accessor for its Android View.
 */
package com.bridetec.cameralib.filter

import android.view.View

interface FilterView {
    fun getView(): View
}
