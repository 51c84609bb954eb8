package permissions

/**
 * What the app needs to keep receiving orders: notifications is the notification permission,
 * batteryOptimization the exemption from battery optimisation.
 */
class PermissionState(val notifications: Item, val batteryOptimization: Item) {

    class Item(val name: String, val isAllowed: Boolean)

    /** The names of the items that are not allowed yet. */
    fun pending(): List<String> = listOf(notifications, batteryOptimization).filter { !it.isAllowed }.map { it.name }

    val missingPermissions: List<String> get() = pending()
}
