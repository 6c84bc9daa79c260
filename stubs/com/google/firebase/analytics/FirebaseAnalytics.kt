// Stand-in for Firebase Analytics (firebase-analytics): logEvent writes to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "logEvent $name $params")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /** Does not touch the context: ScreenshotActivity calls this before it is attached. */
        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
