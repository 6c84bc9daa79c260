/*
 * Restores purchases before reading pro status, so the UI shows the restored state.
 */
package com.zalravio.colorreplacecamera

suspend fun MainActivity.showProUserState() {
        _billingManager.restore()
        showHideProuser(_billingManager.isProUser())
 }
