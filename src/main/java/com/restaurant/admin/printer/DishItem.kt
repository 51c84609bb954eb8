package com.restaurant.admin.printer

/**
 * A dish line on a printed ticket.
 */
data class DishItem(
    val dishId: Long,
    val dishName: String,
    val price: Double,
    val quantity: Int,
    val totalPrice: Double,
    val addOns: String?,
    val remark: String?,
    val refundStatus: Int,
    val refundQuantity: Int,
    val refunded: Boolean
) {
    val isRefunded: Boolean get() = refunded

    // Builds an item without id or refund details; the total is quantity * price
    constructor(
        dishName: String,
        dishPrice: Double,
        dishQuantity: Int,
        addOns: String?,
        dishRemark: String?,
        refunded: Boolean
    ) : this(
        dishId = 0,
        dishName = dishName,
        price = dishPrice,
        quantity = dishQuantity,
        totalPrice = dishQuantity * dishPrice,
        addOns = addOns,
        remark = dishRemark,
        refundStatus = 0,
        refundQuantity = 0,
        refunded = refunded
    )
}
