// Stand-in for the Bukkit API (Spigot 1.20.4): an inventory.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    void clear();
    InventoryHolder getHolder();
}
