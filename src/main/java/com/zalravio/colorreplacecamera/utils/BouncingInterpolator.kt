/*
 * Returns 1 − e^(−t/amplitude)·cos(frequency·t): 0 at t = 0, then swings around 1 as the
 * exponential shrinks.
 */
package com.zalravio.colorreplacecamera.utils

import android.view.animation.Interpolator

/** A damped bounce that settles at 1. */
class BouncingInterpolator(private val amplitude: Double, private val frequency: Double) : Interpolator {
    override fun getInterpolation(time: Float): Float =
        (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1).toFloat()
}
