package com.ai.osmos.models.events

/**
 * One product of a purchase, as registerPurchaseEvent reads each entry of its products list.
 * The price is a Float like the single-product events take it; sellerId is sent only when set.
 */
data class PurchaseProduct(
    val skuId: String,
    val price: Float,
    val quantity: Int,
    val sellerId: String? = null
)
