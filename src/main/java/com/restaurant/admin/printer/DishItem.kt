package com.restaurant.admin.printer

/**
 * A dish line on a printed ticket.
 */
data class DishItem(
    val id: Long,
    val name: String,
    val price: Double,
    val num: Int,
    val totalPrice: Double,
    val addOns: String?,
    val remark: String?,
    val refundStatus: Int,
    val refundQuantity: Int,
    val isRefunded: Boolean
) {
    // Builds an item without id or refund details; the total is quantity * price
    constructor(
        name: String,
        price: Double,
        quantity: Int,
        addOns: String?,
        remark: String?,
        isRefunded: Boolean
    ) : this(
        id = 0,
        name = name,
        price = price,
        num = quantity,
        totalPrice = quantity * price,
        addOns = addOns,
        remark = remark,
        refundStatus = 0,
        refundQuantity = 0,
        isRefunded = isRefunded
    )
}
