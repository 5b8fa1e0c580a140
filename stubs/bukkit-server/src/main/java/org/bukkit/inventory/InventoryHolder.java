// Stand-in for the Bukkit API (Spigot 1.20.4): owner of an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
