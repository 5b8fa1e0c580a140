// Stand-in for the Bukkit API (Spigot 1.20.4): a tameable animal.
package org.bukkit.entity;

public interface Tameable extends Animals {
    boolean isTamed();
    void setTamed(boolean tame);
}
