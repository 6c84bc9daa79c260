/*
 * Callable that launches a coroutine in the given scope, asks the billing manager for pro status,
 * stores it and updates the pro UI.
 */
package com.zalravio.colorreplacecamera

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OnCreateLaunchAction(
    private val scope:CoroutineScope,
    private val activity:MainActivity
) : () -> Unit {
    override fun invoke() {
        scope.launch {


            activity._isPro = activity._billingManager.isProUser()
            activity.showHideProuser(activity._isPro)
        }
    }
}
