package com.bridetec.cameralib.tutorial

/**
 * Shows the steps in order, skipping those seen before; currentIndex is -1 when none is showing.
 */
class TutorialManager(private val steps: ArrayList<TutorialViewOneTime>) {
    var currentIndex = -1

    fun goToStep(index: Int) {
        // Picks the first unseen step from index onward. The result is -1 when all later steps
        // were seen or index is past the end.
        currentIndex = (index until steps.size).firstOrNull { !steps[it].wasSeen() } ?: -1
        if (currentIndex >= 0) steps[currentIndex].show()
    }

    fun next() {
        if (currentIndex < 0) return
        steps[currentIndex].hide()
        goToStep(currentIndex + 1)
    }
}
