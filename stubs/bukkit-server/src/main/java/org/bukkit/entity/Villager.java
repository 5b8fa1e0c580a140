// Stand-in for the Bukkit API (Spigot 1.20.4): a villager.
package org.bukkit.entity;

public interface Villager extends AbstractVillager {
}
