/*
 * On an OK result with a non-null list, passes purchases to the billing manager until one is
 * handled, then refreshes pro status and the UI. Every update is logged.
 */
package com.zalravio.colorreplacecamera

import android.util.Log
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

suspend fun MainActivity.handlePurchaseUpdate(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
        for (purchase in purchases) {
            if (_billingManager.handlePurchase(purchase)) {
                _isPro = _billingManager.isProUser()
                showHideProuser(_isPro)
                // Purchases after the first handled one are not passed to handlePurchase.
                break
            }
        }
    }
    Log.d("AppLog", "Purchase Updated ${billingResult.debugMessage} ${billingResult.responseCode} $purchases")
}
