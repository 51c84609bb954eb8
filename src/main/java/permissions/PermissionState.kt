package permissions

/**
 * What the app needs to keep receiving orders: agentsSettings is the notification permission,
 * compactable the exemption from battery optimisation.
 */
class PermissionState(val agentsSettings: Item, val compactable: Item) {

    class Item(val name: String, val isAllowed: Boolean)

    /** The names of the items that are not allowed yet. */
    fun pending(): List<String> = listOf(agentsSettings, compactable).filter { !it.isAllowed }.map { it.name }

    val missingPermissions: List<String> get() = pending()
}
