// Stand-in for the Bukkit API (Spigot 1.20.4): the options of a world to load or create.
package org.bukkit;

public class WorldCreator {
    private final String name;
    private final World.Environment environment = World.Environment.NORMAL; // the API's default

    /**
     * The environment stays NORMAL here; Bukkit's creator lets it be set.
     */
    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
}
