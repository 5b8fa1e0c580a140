/*
 * Holds per-world chunk settings in a concurrent map keyed by world name and mirrors them to
 * worlds.yml in the plugin data folder. The constructor checks for Multiverse-Core, then loads the
 * file, first writing environment-based defaults for the currently loaded worlds if the file is
 * absent. The update methods clamp their input, change the stored WorldSettings object in place
 * and immediately write that one world back to disk. Lookups create default entries on demand.
 * Display name and world type come from Multiverse through reflection when it is enabled, else
 * from Bukkit.
 */
package cm.chunkManager.components;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldSettingsManager {

    private final JavaPlugin plugin;
    private final Map<String, WorldSettings> worldSettings;
    private final File settingsFile;
    /**
     * Backing document for worlds.yml. saveWorldToConfig writes into it, so loadSettings or
     * createDefaultSettings must have set it before any save.
     */
    private YamlConfiguration config;
    private Plugin multiverseCore;
    private boolean multiverseEnabled;

    public WorldSettingsManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.worldSettings = new ConcurrentHashMap<>();
        this.settingsFile = new File(plugin.getDataFolder(), "worlds.yml");
        
        detectMultiverse();
        loadSettings();
    }

    private void detectMultiverse() {
        multiverseCore = Bukkit.getPluginManager().getPlugin("Multiverse-Core");
        // Checked only at construction, so a Multiverse-Core enabled later is not picked up by
        // this instance.
        multiverseEnabled = multiverseCore != null && multiverseCore.isEnabled();
        
        if (multiverseEnabled) {
            plugin.getLogger().info("Multiverse-Core detected - integration enabled");
        }
    }

    public boolean isMultiverseEnabled() {
        return multiverseEnabled;
    }

    public void loadSettings() {
        if (!settingsFile.exists()) {
            // A missing file is first written with defaults for the worlds loaded now, so
            // loadConfiguration below reads them back.
            createDefaultSettings();
        }
        
        config = YamlConfiguration.loadConfiguration(settingsFile);
        // Clearing drops worlds removed from the file and entries made on demand by getSettings;
        // WorldSettings objects callers held before a reload are no longer the ones in the map.
        worldSettings.clear();
        
        ConfigurationSection worlds = config.getConfigurationSection("worlds");
        if (worlds != null) {
            for (String worldName : worlds.getKeys(false)) {
                ConfigurationSection ws = worlds.getConfigurationSection(worldName);
                if (ws != null) {
                    // Missing keys fall back to the same values as the no-argument WorldSettings
                    // constructor, not to the environment-based defaults.
                    WorldSettings settings = new WorldSettings(
                            ws.getInt("chunk-radius", 3),
                            ws.getInt("max-chunks-per-tick", 5),
                            ws.getInt("safety-radius", 3),
                            ws.getBoolean("enabled", true),
                            ws.getBoolean("smart-unloading", true),
                            ws.getInt("priority", 5)
                    );
                    worldSettings.put(worldName, settings);
                }
            }
            
            // Only runs when a worlds section exists. Loaded worlds without an entry get
            // environment defaults in memory but are not written to the file until a save.
            syncWithServer();
        }
    }

    private void syncWithServer() {
        for (World world : Bukkit.getWorlds()) {
            if (!worldSettings.containsKey(world.getName())) {
                worldSettings.put(world.getName(), createDefaultForWorld(world));
            }
        }
    }

    private WorldSettings createDefaultForWorld(World world) {
        WorldSettings settings = new WorldSettings();
        
        // Example: a nether world gets radius 2, 3 chunks per tick and priority 3, and a normal
        // world named world (any case) gets priority 10. Other fields keep constructor defaults.
        switch (world.getEnvironment()) {
            case NETHER:
                settings.chunkRadius = 2;
                settings.maxChunksPerTick = 3;
                settings.priority = 3;
                break;
            case THE_END:
                settings.chunkRadius = 2;
                settings.maxChunksPerTick = 3;
                settings.priority = 2;
                break;
            case NORMAL:
            default:
                if (world.getName().equalsIgnoreCase("world")) {
                    settings.priority = 10;
                }
                break;
        }
        
        return settings;
    }

    private void createDefaultSettings() {
        // Starts a fresh document for the defaults; loadSettings then reads the saved file back.
        config = new YamlConfiguration();
        
        for (World world : Bukkit.getWorlds()) {
            saveWorldToConfig(world.getName(), createDefaultForWorld(world));
        }
        
        saveConfig();
    }

    private void saveWorldToConfig(String worldName, WorldSettings settings) {
        String path = "worlds." + worldName;
        config.set(path + ".enabled", settings.enabled);
        config.set(path + ".chunk-radius", settings.chunkRadius);
        config.set(path + ".max-chunks-per-tick", settings.maxChunksPerTick);
        config.set(path + ".safety-radius", settings.safetyRadius);
        config.set(path + ".smart-unloading", settings.smartUnloading);
        config.set(path + ".priority", settings.priority);
    }

    public void saveSettings() {
        // Writes every map entry, including ones created on demand, into the existing config;
        // worlds present in the file but absent from the map are left as they were.
        for (Map.Entry<String, WorldSettings> entry : worldSettings.entrySet()) {
            saveWorldToConfig(entry.getKey(), entry.getValue());
        }
        saveConfig();
    }

    public void saveWorld(String worldName) {
        WorldSettings settings = worldSettings.get(worldName);
        if (settings != null) {
            saveWorldToConfig(worldName, settings);
            saveConfig();
        }
    }

    private void saveConfig() {
        try {
            config.save(settingsFile);
        } catch (IOException e) {
            // Failures are only logged, so the in-memory values stay changed even when the file is
            // not.
            plugin.getLogger().warning("Failed to save world settings: " + e.getMessage());
        }
    }

    public WorldSettings getSettings(World world) {
        return getSettings(world.getName());
    }

    public WorldSettings getSettings(String worldName) {
        // Never returns null. An unknown name gets a stored default entry using the plain
        // defaults, not createDefaultForWorld, so later updates change that same object.
        return worldSettings.computeIfAbsent(worldName, k -> new WorldSettings());
    }

    public void setSettings(String worldName, WorldSettings settings) {
        worldSettings.put(worldName, settings);
        saveWorld(worldName);
    }

    public void updateRadius(String worldName, int radius) {
        WorldSettings settings = getSettings(worldName);
        // Clamped to 1..10, e.g. 15 becomes 10 and 0 becomes 1, before only this world is saved.
        settings.chunkRadius = Math.max(1, Math.min(10, radius));
        saveWorld(worldName);
    }

    public void updateMaxChunks(String worldName, int max) {
        WorldSettings settings = getSettings(worldName);
        // Clamped to 1..20.
        settings.maxChunksPerTick = Math.max(1, Math.min(20, max));
        saveWorld(worldName);
    }

    public void updateSafetyRadius(String worldName, int radius) {
        WorldSettings settings = getSettings(worldName);
        // Clamped to 1..8.
        settings.safetyRadius = Math.max(1, Math.min(8, radius));
        saveWorld(worldName);
    }

    public void updateEnabled(String worldName, boolean enabled) {
        WorldSettings settings = getSettings(worldName);
        settings.enabled = enabled;
        saveWorld(worldName);
    }

    public void updateSmartUnloading(String worldName, boolean enabled) {
        WorldSettings settings = getSettings(worldName);
        settings.smartUnloading = enabled;
        saveWorld(worldName);
    }

    public void updatePriority(String worldName, int priority) {
        WorldSettings settings = getSettings(worldName);
        settings.priority = Math.max(1, Math.min(10, priority));
        saveWorld(worldName);
    }

    public Set<String> getConfiguredWorlds() {
        // Live key view of the map, so it reflects later additions and reloads.
        return worldSettings.keySet();
    }

    public int getEffectiveRadius(World world) {
        WorldSettings settings = getSettings(world);
        // A disabled world reports radius 0 whatever chunkRadius holds.
        if (!settings.enabled) {
            return 0;
        }
        return settings.chunkRadius;
    }

    public boolean isWorldEnabled(World world) {
        return getSettings(world).enabled;
    }

    public boolean isSmartUnloadingEnabled(World world) {
        WorldSettings settings = getSettings(world);
        // Smart unloading counts only while the world itself is enabled.
        return settings.enabled && settings.smartUnloading;
    }

    public String getWorldDisplayName(World world) {
        if (multiverseEnabled) {
            try {
                // Multiverse is reached by method name through reflection, so a missing method or
                // failed call lands in the catch and falls back.
                Object worldManager = multiverseCore.getClass().getMethod("getMVWorldManager").invoke(multiverseCore);
                Object mvWorld = worldManager.getClass().getMethod("getMVWorld", World.class).invoke(worldManager, world);
                if (mvWorld != null) {
                    return (String) mvWorld.getClass().getMethod("getAlias").invoke(mvWorld);
                }
            } catch (Exception e) {
                // Fall back to the plain world name.
            }
        }
        return world.getName();
    }

    public String getWorldType(World world) {
        if (multiverseEnabled) {
            try {
                Object worldManager = multiverseCore.getClass().getMethod("getMVWorldManager").invoke(multiverseCore);
                Object mvWorld = worldManager.getClass().getMethod("getMVWorld", World.class).invoke(worldManager, world);
                if (mvWorld != null) {
                    Object envType = mvWorld.getClass().getMethod("getEnvironment").invoke(mvWorld);
                    // Uses toString of Multiverse's environment object, while the fallback uses
                    // the Bukkit enum name.
                    return envType.toString();
                }
            } catch (Exception e) {
                // Fall back to the Bukkit environment name.
            }
        }
        return world.getEnvironment().name();
    }

    public void reload() {
        loadSettings();
    }

    /**
     * Mutable holder. Instances in the map are shared, so field changes by any caller are seen by
     * every reader and persisted on the next save.
     */
    public static class WorldSettings {
        public int chunkRadius;
        public int maxChunksPerTick;
        public int safetyRadius;
        public boolean enabled;
        public boolean smartUnloading;
        public int priority;

        /**
         * These defaults also fill keys missing from worlds.yml and worlds looked up without an
         * entry.
         */
        public WorldSettings() {
            this.chunkRadius = 3;
            this.maxChunksPerTick = 5;
            this.safetyRadius = 3;
            this.enabled = true;
            this.smartUnloading = true;
            this.priority = 5;
        }

        /**
         * Stores the values as given, without the clamping the update methods apply.
         */
        public WorldSettings(int chunkRadius, int maxChunksPerTick, int safetyRadius, 
                            boolean enabled, boolean smartUnloading, int priority) {
            this.chunkRadius = chunkRadius;
            this.maxChunksPerTick = maxChunksPerTick;
            this.safetyRadius = safetyRadius;
            this.enabled = enabled;
            this.smartUnloading = smartUnloading;
            this.priority = priority;
        }
    }
}
