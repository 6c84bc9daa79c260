/*
 * Turns the billing client's setup callback into a result for a suspended coroutine. A successful
 * setup resumes the given continuation with true, while a failed setup and a disconnection are
 * only logged.
 */
package com.evnetix.billing

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * The continuation may be resumed at most once, and this class resumes it only from the OK branch.
 */
class BillingConnectListener(private val cont: Continuation<Boolean>) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            cont.resume(true)
        } else {
            Log.e("EGP", "Setup billing not ok: " + billingResult.debugMessage)
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d("EGP", "onBilling disconnected ")
    }
}
