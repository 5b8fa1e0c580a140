// Stand-in for the Bukkit API (Spigot 1.20.4): a villager or wandering trader.
package org.bukkit.entity;

public interface AbstractVillager extends LivingEntity {
}
