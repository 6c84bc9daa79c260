/*
 * Wraps MainActivity.onSecondPassed as a zero-argument function object, so a MainActivity receiver
 * can be passed wherever a () -> Any? callback is expected.
 */
package com.zalravio.colorreplacecamera

import kotlin.jvm.internal.FunctionReferenceImpl

private class MainActivityOnSecondPassed(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "onSecondPassed",
    "onSecondPassed()V",
    0
), () -> Any? {
    override fun invoke() {
        (receiver as MainActivity).onSecondPassed()
    }
}
