package com.restaurant.admin.printer

/**
 * Kitchen ticket print data.
 */
data class KitchenOrderData(
    val printType: String,
    val shopName: String,
    val orderNo: String,

    val orderBatch: Int,
    val createdAt: Long,

    val state: Int,
    val stateName: String,

    val tableName: String,
    val areaName: String,
    val tableId: Long,

    val dinersNum: Int,
    val staffName: String,

    val dishes: List<DishItem>,

    val subtotal: Double,
    val totalPrice: Double,
    val serviceFee: Double,
    val serviceFeeEnabled: Boolean,
    val actualAmount: Double,

    val deliveryTimeEnabled: Boolean,
    val deliveryType: String,
    val scheduledDeliveryTime: Long,
    val deliveryNotes: String,

    val orderRemark: String,

    // Language code, English by default
    val language: String = "en"
)
