package com.zenmetor.bridge

import com.android.billingclient.api.ProductDetails

/** A Google Play subscription product plus the offer token and formatted price to purchase it with. */
internal data class ResolvedOffer(
    val details: ProductDetails,
    val offerToken: String,
    val formattedPrice: String
)
