// Stand-in for the Bukkit API (Spigot 1.20.4): a living entity.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();
    boolean getRemoveWhenFarAway();
    void setRemoveWhenFarAway(boolean remove);
    boolean isLeashed();
}
