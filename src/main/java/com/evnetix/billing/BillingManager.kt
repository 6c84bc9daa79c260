/*
 * Wraps a billing client for one in-app product. connect builds the client and suspends until
 * setup succeeds, then stores ownership in the shared cachedRemoveWaterMark flag and loads the
 * product details that launchFlow needs. isProUser re-queries ownership on demand, handlePurchase
 * acknowledges completed purchases, and restore returns purchase history. billingClient is
 * assigned only inside connect, so connect must finish before any other method runs; restore alone
 * checks for this.
 */
package com.evnetix.billing

import android.app.Activity
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.queryPurchasesAsync
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BillingManager (val activity: Activity, productId: String? = null) {

    companion object {
        /**
         * Shared by every BillingManager instance. It stays null until an ownership query has run,
         * and it is overwritten by isProUser, getIfIsBilled and connect.
         */
        var cachedRemoveWaterMark: Boolean? = null
    }

    val pro = "yassssss"

    private lateinit var billingClient: BillingClient

    /**
     * The product id comes from the constructor, or this default when that is null. It is used
     * both to match owned purchases and to query product details.
     */
    var _removeWatermarkId = productId ?: "remove.watermark.picture"

    /**
     * Null until connect has loaded product details. launchFlow returns early while it is null.
     */
    private var _skuDetails: ProductDetailsResult? = null
    val skuDetails: ProductDetailsResult?
        get() = _skuDetails

    /**
     * Stores the same result that getIfIsBilled has already written to the flag, and maps a null
     * result to false.
     */
    suspend fun isProUser(): Boolean {
        val isUserBilled = getIfIsBilled()
        cachedRemoveWaterMark = isUserBilled
        return isUserBilled ?: false
    }

    private suspend fun getIfIsBilled(): Boolean? {
        val queryParams =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()

        val result = billingClient.queryPurchasesAsync(queryParams)
        // True when any returned INAPP purchase lists _removeWatermarkId among its products. For
        // example, products [x, remove.watermark.picture] match under the default id.
        cachedRemoveWaterMark = result.purchasesList.any { purchase ->
            purchase.products.any {
                it == _removeWatermarkId
            }
        }
        result.purchasesList.forEach {
            Log.i("BILLING", "${it.orderId}")
        }
        return cachedRemoveWaterMark
    }

    suspend fun connect(purchaseUpdated: PurchasesUpdatedListener, connected: () -> Unit) {
        // Suspends until BillingConnectListener resumes the continuation after a successful setup.
        // The Boolean value it resumes with is never used.
        suspendCoroutine<Boolean> {
            billingClient = BillingClient.newBuilder(activity)
                .setListener(purchaseUpdated)
                .enablePendingPurchases()
                .build()
            if (billingClient.isReady) {
                it.resume(false)
            }
            val listener = BillingConnectListener(it)
            billingClient.startConnection(listener)
        }

        val queryParams =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        // Calls getIfIsBilled once for each returned purchase. When there are no purchases, the
        // flag keeps its previous value.
        billingClient.queryPurchasesAsync(queryParams).purchasesList.forEach { purchase ->
            cachedRemoveWaterMark = getIfIsBilled()
        }

        // The connected callback fires only after the purchases query and the product-details load
        // have both finished.
        _skuDetails = queryProductDetails()
        connected()
    }

    /**
     * Returns true for any PURCHASED purchase, whether or not it needed acknowledging. Pending and
     * unspecified states return false.
     */
    suspend fun handlePurchase(purchase: Purchase): Boolean {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                // The acknowledgement runs on the IO dispatcher. Its result is not checked, so a
                // true return does not mean the acknowledgement succeeded.
                val ackPurchaseResult = withContext(Dispatchers.IO) {
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                }
            }
            return true
        }
        return false
    }

    /**
     * Builds a one-product INAPP query for _removeWatermarkId. connect stores the result in
     * _skuDetails.
     */
    suspend fun queryProductDetails(): ProductDetailsResult {
        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        productList.add(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .setProductId(_removeWatermarkId)
                .build()
        )
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
        val productDetailsResult =
            billingClient.queryProductDetails(queryProductDetailsParams.build())
        Log.d("EGP", "finished querySkuDetails ")
        return productDetailsResult
    }


    fun launchFlow(activity: Activity) {
        // Only the first entry of the details list is used.
        val productDetails = skuDetails?.productDetailsList?.firstOrNull()
        // Nothing to launch until product details are loaded
        val billingFlowParams = productDetails?.let {
            BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(it)
                                .build()
                        )
                    ).build()
        } ?: return

        val responseCode = billingClient.launchBillingFlow(
            activity,
            billingFlowParams
        ).responseCode

        // Only a failure to start the flow shows this dialog. The purchase outcome itself arrives
        // through the PurchasesUpdatedListener passed to connect.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            AlertDialog.Builder(activity)
                .setTitle("Error")
                .setMessage("Please contact support")
                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(activity.resources.getString(android.R.string.yes)) { _, _ ->
                }
                .show()
        }
    }

    suspend fun restore(): PurchaseHistoryResult? {
        // Returns null before connect has run, because reading an uninitialized lateinit property
        // throws.
        if (!::billingClient.isInitialized) {
            return null
        }
        return withContext(Dispatchers.IO) {
            billingClient.queryPurchaseHistory(BillingClient.ProductType.INAPP)
        }
    }

}
