// Stand-in for Google Play Billing's Kotlin extensions (com.android.billingclient:billing-ktx), which no
// registry here serves. Like the client, it serves no products: every query answers BILLING_UNAVAILABLE.
package com.android.billingclient.api

data class ProductDetailsResult(
    val billingResult: BillingResult,
    val productDetailsList: List<ProductDetails>?,
)

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    ProductDetailsResult(BillingClient.unavailable(), null)
