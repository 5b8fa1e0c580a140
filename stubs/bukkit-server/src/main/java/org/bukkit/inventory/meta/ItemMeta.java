// Stand-in for the Bukkit API (Spigot 1.20.4): display data of an item.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    void addItemFlags(ItemFlag... itemFlags);
    boolean hasItemFlag(ItemFlag flag);
    ItemMeta clone();
}
