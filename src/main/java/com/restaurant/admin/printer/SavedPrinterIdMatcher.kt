/*
 * A predicate that matches a SavedPrinter whose id equals the given id.
 */
package com.restaurant.admin.printer

// 按 ID 匹配已保存的打印机
internal class SavedPrinterIdMatcher(private val id: String) : (SavedPrinter) -> Boolean {
    override fun invoke(p: SavedPrinter) = p.id == id
}
