// Stand-in for the Bukkit API (Spigot 1.20.4): what a living entity wears and holds.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    ItemStack[] getArmorContents();
    void setArmorContents(ItemStack[] items);
}
