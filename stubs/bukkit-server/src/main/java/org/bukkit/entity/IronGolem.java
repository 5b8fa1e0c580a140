// Stand-in for the Bukkit API (Spigot 1.20.4): an iron golem.
package org.bukkit.entity;

public interface IronGolem extends LivingEntity {
}
