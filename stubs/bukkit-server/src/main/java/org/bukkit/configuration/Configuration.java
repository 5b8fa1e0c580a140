// Stand-in for the Bukkit API (org.bukkit.configuration.Configuration): only the members that are called.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}
