// Stand-in for the Bukkit API (Spigot 1.20.4): what a click does to items.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, MOVE_TO_OTHER_INVENTORY, UNKNOWN
}
