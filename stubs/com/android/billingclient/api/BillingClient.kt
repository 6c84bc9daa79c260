// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing).
// It answers unpaid: setup succeeds, nothing is owned, the purchase flow ends USER_CANCELED.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        // Setup succeeds at once on the caller's thread, whereas the real client binds to Play and
        // reports asynchronously.
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // No purchase screen opens here; every flow only posts USER_CANCELED with a null purchase
        // list.
        Handler(Looper.getMainLooper()).post {
            listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Billing stand-in: no purchase"), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    companion object {
        /** Test hook: purchases every client reports as owned. Empty unless a test adds one. */
        @JvmField
        val ownedPurchasesForTest: MutableList<Purchase> = CopyOnWriteArrayList()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")
