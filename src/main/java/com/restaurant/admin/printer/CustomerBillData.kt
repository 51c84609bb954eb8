package com.restaurant.admin.printer

/**
 * Customer bill print data, with dishes grouped by batch.
 */
data class CustomerBillData(
    val printType: String,
    val shopName: String,
    val orderNo: String,
    val createdAt: Long,
    val state: Int,

    val stateName: String,
    val tableName: String,
    val areaName: String,
    val staffName: String,

    val dishGroups: List<DishGroup>,

    val subtotal: Double,
    val refundAmount: Double,
    val serviceFee: Double,
    val serviceFeeRate: Int,
    val discount: Double,

    val actualAmount: Double,

    val vatRate: Int,
    val ctlRate: Int,
    val vatAmount: Double,
    val ctlAmount: Double,

    // Language code, English by default
    val language: String = "en"
)
