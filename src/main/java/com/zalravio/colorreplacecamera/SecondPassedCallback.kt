/*
 * Wraps the activity's onSecondPassed as a no-argument function callback.
 */
package com.zalravio.colorreplacecamera

class SecondPassedCallback(
    private val activity:MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.onSecondPassed()
    }
}
