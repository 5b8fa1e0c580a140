// Stand-in for the Bukkit API (Spigot 1.20.4): an armour stand.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
