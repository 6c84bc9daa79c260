/*
 * Supplies a FilterView implementation for the filter package, holding no state.
 */
package com.bridetec.cameralib.filter

import android.view.View

class FilterViewBuilder: FilterView {
    override fun getView(): View {
        TODO("not implemented")
    }
}
