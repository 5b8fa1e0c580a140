// Stand-in for the Bukkit API (Spigot 1.20.4): a hostile mob.
package org.bukkit.entity;

public interface Monster extends LivingEntity {
}
