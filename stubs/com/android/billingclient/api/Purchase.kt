// Stand-in for Google Play Billing's Purchase, ProductDetails and result classes: they hold the values they are given.
package com.android.billingclient.api

/** Public constructor: the test hook for making an owned purchase (see BillingClient.ownedPurchasesForTest). */
class Purchase(productId: String, val purchaseState: Int, val purchaseToken: String, val orderId: String? = null) {
    val products: List<String> = listOf(productId)
    /**
     * Writable here so the acknowledge stub can set it; Play Billing's is read-only.
     */
    var isAcknowledged = false

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails(val productId: String, val productType: String)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class PurchaseHistoryResult(val billingResult: BillingResult)
