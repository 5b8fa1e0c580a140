// Stand-in for the Bukkit API (Spigot 1.20.4): an animal.
package org.bukkit.entity;

public interface Animals extends LivingEntity {
}
