package com.bridetec.cameralib.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Shared across all callers, so debounced actions from different places block each other.
 */
private var debounceJob: Job? = null

// Runs f after delayMs; calls made while a previous run is still pending are ignored.
fun debounce(delayMs: Long = 500L, coroutineContext: CoroutineContext, f: () -> Unit) {
    // A pending job makes new calls return immediately rather than restarting the delay.
    debounceJob?.let {
        if (it.isCompleted.not()) {
            return
        }
    }
    debounceJob = CoroutineScope(coroutineContext).launch {
        delay(delayMs)
        f()
    }
}
