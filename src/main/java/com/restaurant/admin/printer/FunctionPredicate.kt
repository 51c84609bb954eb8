/*
 * Wraps a Kotlin lambda as a java.util.function.Predicate; test forwards its argument unchanged.
 */
package com.restaurant.admin.printer

import java.util.function.Predicate

class FunctionPredicate(val function: (Any?) -> Boolean) : Predicate<Any?> {
    override fun test(t: Any?): Boolean {
        return function(t)
    }
}
