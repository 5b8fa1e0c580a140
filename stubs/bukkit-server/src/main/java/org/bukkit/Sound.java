// Stand-in for the Bukkit API (Spigot 1.20.4): sounds (an enum in this version).
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK
}
