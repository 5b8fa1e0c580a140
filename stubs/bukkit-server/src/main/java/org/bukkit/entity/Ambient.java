// Stand-in for the Bukkit API (Spigot 1.20.4): an ambient mob (bats).
package org.bukkit.entity;

public interface Ambient extends LivingEntity {
}
