/*
 * Carries one order's print fields; unlike the other print data classes, createdAt is a String
 * here, not a Long.
 */
package com.restaurant.admin.printer

/**
 * Only staffName has a default (empty); orderRemark may be null.
 */
data class OrderPrintData(
    val orderNo: String,
    val createdAt: String,
    val state: Int,
    val stateName: String,
    val shopName: String,
    val areaName: String,
    val tableName: String,
    val dinersNum: Int,
    val staffName: String = "",
    val orderRemark: String?,
    val dishes: List<DishItem>,
    val subtotal: Double,
    val serviceFee: Double,
    val discount: Double,
    val actualAmount: Double
)
