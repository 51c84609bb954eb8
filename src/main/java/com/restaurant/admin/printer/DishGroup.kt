package com.restaurant.admin.printer

/**
 * Dishes of one order batch.
 */
data class DishGroup(
    val batch: Int,
    val batchTime: Long,
    val dishes: List<DishItem>
)
