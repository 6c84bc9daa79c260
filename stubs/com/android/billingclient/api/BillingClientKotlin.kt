// Stand-in for the suspend extensions of Google Play Billing's billing-ktx: they answer OK, with the
// purchases a test added as the only owned ones, and acknowledge those.
package com.android.billingclient.api

/**
 * Ignores productType and returns every added purchase; Play Billing returns only that type.
 */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK), BillingClient.ownedPurchasesForTest.toList())

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    BillingClient.ownedPurchasesForTest.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
    return BillingResult(BillingClient.BillingResponseCode.OK)
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    ProductDetailsResult(
        BillingResult(BillingClient.BillingResponseCode.OK),
        params.productList.map { ProductDetails(it.productId, it.productType) }
    )

suspend fun BillingClient.queryPurchaseHistory(productType: String): PurchaseHistoryResult =
    PurchaseHistoryResult(BillingResult(BillingClient.BillingResponseCode.OK))
