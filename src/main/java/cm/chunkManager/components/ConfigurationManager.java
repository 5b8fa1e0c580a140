/*
 * Reads the plugin's YAML config into cached, range-clamped fields and writes selected settings
 * back to disk. Construction runs saveDefaultConfig, then migrateConfig, which adds any missing
 * keys with defaults and saves once. It then runs reload, which rereads the file and has eight
 * section loaders overwrite the cached fields. Getters return the cached values, except
 * getSafetyRadius, which reads the live config on each call. The save methods set the key in the
 * in-memory config, most also update the matching field, and then write the whole config to disk;
 * they store values as given, and clamping only applies again on the next reload.
 */
package cm.chunkManager.components;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds one cached value per setting; reload fills the fields, and between reloads only the save
 * methods and setDynamicRadius change them.
 */
public class ConfigurationManager {
    /**
     * Provides the FileConfiguration, the logger whose level loadGeneralConfig sets, and the disk
     * writes done through saveConfig.
     */
    private final JavaPlugin plugin;

    /**
     * Read from cache-expiration-time and kept at 1000 or above with no upper bound, so a
     * configured 200 becomes 1000.
     */
    private int cacheExpirationTime;
    /**
     * Clamped to 1..20 on load; saveMaxChunksToLoad can store a value outside that range until the
     * next reload.
     */
    private int maxChunksToLoad;
    /**
     * Current radius, clamped to 1..16 on load; setDynamicRadius may change it at runtime while
     * defaultRadius keeps the configured value.
     */
    private int dynamicRadius;
    /**
     * Clamped to 64..65536, so a configured 10 becomes 64 and 100000 becomes 65536.
     */
    private int maxCacheSize;
    private boolean dynamicRadiusEnabled;
    /**
     * The four dynamic-radius thresholds are each clamped to their own range: high tick 30..100,
     * high memory 50..95, low tick 20..80 and low memory 30..90.
     */
    private double highTickThreshold;
    private double highMemoryThreshold;
    private double lowTickThreshold;
    private double lowMemoryThreshold;
    /**
     * Mirrors maintenance.enabled; saveMaintenanceMode updates this field and the file together.
     */
    private boolean maintenanceModeEnabled;
    private int maintenanceModeRadius;
    private double maintenanceModeTickTimeThreshold;
    private double maintenanceModeMemoryThreshold;
    /**
     * Set from the same clamped value as dynamicRadius on each reload and by saveRadius, so it
     * still holds the configured radius after setDynamicRadius changes the current one.
     */
    private int defaultRadius;
    /**
     * World names from world-blacklist; an absent key yields an empty list from Bukkit's
     * getStringList.
     */
    private List<String> worldBlacklist;
    private boolean broadcastMaintenanceChanges;
    /**
     * Parsed from logging-level and also applied to the plugin logger on each reload.
     */
    private Level logLevel;
    private String language;

    // Permission-based radius tiers
    private boolean permissionRadiusEnabled;
    /**
     * Rebuilt from scratch on each reload; each entry pairs a tier key with its radius, and tiers
     * with equal radii keep the order the section returned them in, because List.sort is stable.
     */
    private List<Map.Entry<String, Integer>> permissionRadiusTiers; // sorted highest first

    // Scheduled optimization
    private boolean scheduledOptEnabled;
    /**
     * Raw strings from scheduled-optimization.times; they are neither parsed nor validated here.
     */
    private List<String> scheduledOptTimes;
    /**
     * At least 10, with no upper bound.
     */
    private int scheduledOptTarget;
    private boolean scheduledOptLog;

    // WorldGuard integration
    private boolean wgKeepRegionsLoaded;
    private boolean wgCheckOnUnload;
    private List<String> wgRegionWhitelist;
    /**
     * At least 60; the default is 300.
     */
    private int wgScanInterval;

    // Pre-generation
    private int preGenChunksPerTick;
    /**
     * Clamped to 10.0..20.0 on load; the chunks-per-tick value above it is clamped to 1..20.
     */
    private double preGenTpsThreshold;
    private boolean preGenActionbar;

    // Entity Spawn Limiter
    private boolean entityLimiterEnabled;
    /**
     * Each entity limit is forced to 1 or more, so a configured 0 or negative value becomes 1.
     */
    private int entityLimitTotal;
    private int entityLimitHostile;
    private int entityLimitPassive;
    private int entityLimitItems;

    // TPS-based Loading Throttler
    private boolean tpsThrottleEnabled;
    /**
     * Both TPS values are clamped to 1.0..20.0, each one separately.
     */
    private double tpsThrottleMin;
    private double tpsThrottleTarget;

    // Chunk Load Priority
    private boolean loadPriorityEnabled;

    // Chunk Tickets
    private boolean ticketSystemEnabled;
    /**
     * At least 1; the default is 300.
     */
    private int ticketDefaultDuration;

    // Teleport Preloading
    private boolean teleportPreloadEnabled;
    /**
     * The teleport and portal preload radii are both clamped to 1..10 on load, but their save
     * methods store the given number unchanged.
     */
    private int teleportPreloadRadius;

    // Portal Preloader
    private boolean portalPreloadEnabled;
    private int portalPreloadRadius;

    // Adaptive Loading
    private boolean adaptiveLoadingEnabled;
    /**
     * Each ping threshold is raised to 1 or more on its own, without reference to the others.
     */
    private int pingThresholdLow;
    private int pingThresholdMed;
    private int pingThresholdHigh;

    // Geyser/Bedrock Player Awareness
    private boolean geyserAutoDetect;
    /**
     * Clamped to 0..10; unlike most numeric settings here, 0 is allowed.
     */
    private int geyserRadiusReduction;

    // Chunk Load Cost Tracker
    private boolean chunkCostEnabled;
    /**
     * At least 1; the default is 100.
     */
    private int chunkCostUpdateInterval;

    // Region Tick Monitor
    private boolean regionTickMonitorEnabled;
    /**
     * At least 1; the default is 20.
     */
    private int regionTickUpdateInterval;

    // Map Overlay
    private boolean mapOverlayEnabled;
    /**
     * The top count is clamped to 1..200, while the refresh interval is only held at 20 or more.
     */
    private int mapOverlayTopCount;
    private int mapOverlayRefreshInterval;

    // Chunk Processor Threads
    private int processorCoreThreads;
    /**
     * Both thread counts accept 0 and have no upper bound; the default for each is 0.
     */
    private int processorMaxThreads;

    // Entity Spawn Limiter extras
    private long entityCullCooldown;
    /**
     * The default list that migrateConfig adds holds five entity type names; protected-items
     * defaults to an empty list.
     */
    private List<String> entityProtectedTypes;
    private List<String> entityProtectedItems;

    // Chunk Cost Tracker extras
    private int chunkCostChunksPerPass;

    // Chunk Heatmap autosave
    private boolean heatmapAutosaveEnabled;
    /**
     * At least 60; the default is 600.
     */
    private int heatmapAutosaveInterval;

    /**
     * Order matters: the default file must exist before migration reads it, and migration must add
     * keys before reload copies them into fields.
     */
    public ConfigurationManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Copies the bundled config.yml to the data folder only when no file exists there yet.
        plugin.saveDefaultConfig();
        // Works on the config returned by getConfig, so missing keys are added and saved before
        // reload rereads the file.
        migrateConfig();
        reload();
    }

    /**
     * Rereads the file from disk, discarding unsaved in-memory changes to the config, then reloads
     * every cached field; calling it again at runtime applies edits made to the file.
     */
    public void reload() {
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        // loadGeneralConfig sets the logger level first; each later loader writes its own separate
        // fields, so the order of those loaders does not change the result.
        loadGeneralConfig(config);
        loadMaintenanceConfig(config);
        loadDynamicRadiusConfig(config);
        loadPermissionRadiusConfig(config);
        loadScheduledOptConfig(config);
        loadWorldGuardConfig(config);
        loadPreGenConfig(config);
        loadFeatureConfig(config);
    }

    /**
     * Fills in every known key the config lacks and leaves keys already present untouched, so an
     * older config file gains the newer settings.
     */
    private void migrateConfig() {
        FileConfiguration config = plugin.getConfig();
        boolean changed = false;

        // The non-short-circuit |= makes every call run even after an earlier one has returned
        // true.
        changed |= setIfMissing(config, "chunk-loading-radius", 3);
        changed |= setIfMissing(config, "max-chunks-to-load", 5);
        changed |= setIfMissing(config, "max-cache-size", 2048);
        changed |= setIfMissing(config, "cache-expiration-time", 30000);
        changed |= setIfMissing(config, "dynamic-radius.enabled", true);
        changed |= setIfMissing(config, "dynamic-radius.high-tick-threshold", 50);
        changed |= setIfMissing(config, "dynamic-radius.high-memory-threshold", 75);
        changed |= setIfMissing(config, "dynamic-radius.low-tick-threshold", 40);
        changed |= setIfMissing(config, "dynamic-radius.low-memory-threshold", 60);
        changed |= setIfMissing(config, "maintenance.enabled", false);
        changed |= setIfMissing(config, "maintenance.radius", 2);
        changed |= setIfMissing(config, "maintenance.tick-time-threshold", 70.0);
        changed |= setIfMissing(config, "maintenance.memory-threshold", 80.0);
        changed |= setIfMissing(config, "maintenance.auto-maintenance", true);
        changed |= setIfMissing(config, "chunk-processor.core-threads", 0);
        changed |= setIfMissing(config, "chunk-processor.max-threads", 0);
        changed |= setIfMissing(config, "smart-unloading.enabled", true);
        changed |= setIfMissing(config, "smart-unloading.heat-decay-rate", 0.95);
        changed |= setIfMissing(config, "smart-unloading.heat-decay-interval", 5000);
        changed |= setIfMissing(config, "smart-unloading.cold-threshold", 1.0);
        changed |= setIfMissing(config, "smart-unloading.min-chunk-age", 30000);
        changed |= setIfMissing(config, "smart-unloading.visit-heat-increase", 10.0);
        changed |= setIfMissing(config, "smart-unloading.proximity-heat-bonus", 5.0);
        changed |= setIfMissing(config, "smart-unloading.safety-radius", 3);
        changed |= setIfMissing(config, "memory.gc-min-interval", 30000);
        changed |= setIfMissing(config, "memory.low-threshold", 0.85);
        changed |= setIfMissing(config, "memory.critical-threshold", 0.95);
        changed |= setIfMissing(config, "gui.enabled", true);
        changed |= setIfMissing(config, "gui.update-interval", 20);
        changed |= setIfMissing(config, "gui.cooldown", 300);
        changed |= setIfMissing(config, "performance.alert-on-critical", true);
        changed |= setIfMissing(config, "performance.export-metrics", false);
        changed |= setIfMissing(config, "performance.metrics-interval", 300);
        changed |= setIfMissing(config, "advanced-features.enabled", true);
        changed |= setIfMissing(config, "advanced-features.chunk-analyzer.cache-expiration", 300000);
        changed |= setIfMissing(config, "advanced-features.chunk-analyzer.complexity-threshold", 100);
        changed |= setIfMissing(config, "advanced-features.region-optimizer.region-size", 8);
        changed |= setIfMissing(config, "advanced-features.region-optimizer.activity-decay-rate", 0.9);
        changed |= setIfMissing(config, "advanced-features.region-optimizer.high-activity-threshold", 100);
        changed |= setIfMissing(config, "advanced-features.prefetcher.enabled", true);
        changed |= setIfMissing(config, "advanced-features.prefetcher.max-distance", 5);
        changed |= setIfMissing(config, "advanced-features.prefetcher.confidence-threshold", 0.7);
        changed |= setIfMissing(config, "advanced-features.prefetcher.worker-threads", 4);
        changed |= setIfMissing(config, "permission-radius.enabled", false);
        changed |= setIfMissing(config, "scheduled-optimization.enabled", false);
        changed |= setIfMissing(config, "scheduled-optimization.aggressive-target", 100);
        changed |= setIfMissing(config, "scheduled-optimization.log-results", true);
        changed |= setIfMissing(config, "worldguard.keep-regions-loaded", false);
        changed |= setIfMissing(config, "worldguard.check-on-unload", true);
        changed |= setIfMissing(config, "worldguard.scan-interval", 300);
        changed |= setIfMissing(config, "pre-generation.chunks-per-tick", 3);
        changed |= setIfMissing(config, "pre-generation.tps-threshold", 18.0);
        changed |= setIfMissing(config, "pre-generation.actionbar-updates", true);
        changed |= setIfMissing(config, "preloaded-chunks.respect-force-loaded", true);
        changed |= setIfMissing(config, "preloaded-chunks.respect-plugin-tickets", true);
        changed |= setIfMissing(config, "preloaded-chunks.pause-unload-during-pregen", true);
        changed |= setIfMissing(config, "preloaded-chunks.pregen-detect-seconds", 5);
        changed |= setIfMissing(config, "preloaded-chunks.pregen-chunk-threshold", 12);
        changed |= setIfMissing(config, "logging-level", "INFO");
        changed |= setIfMissing(config, "language", "en");
        changed |= setIfMissing(config, "broadcast-maintenance-changes", false);
        changed |= setIfMissing(config, "entity-limiter.enabled", false);
        changed |= setIfMissing(config, "entity-limiter.total-limit", 100);
        changed |= setIfMissing(config, "entity-limiter.hostile-limit", 30);
        changed |= setIfMissing(config, "entity-limiter.passive-limit", 40);
        changed |= setIfMissing(config, "entity-limiter.item-limit", 50);
        changed |= setIfMissing(config, "entity-limiter.cull-cooldown", 5000);
        changed |= setIfMissing(config, "tps-throttle.enabled", true);
        changed |= setIfMissing(config, "tps-throttle.min-tps", 15.0);
        changed |= setIfMissing(config, "tps-throttle.target-tps", 19.0);
        changed |= setIfMissing(config, "load-priority.enabled", true);
        changed |= setIfMissing(config, "chunk-tickets.enabled", false);
        changed |= setIfMissing(config, "chunk-tickets.default-duration", 300);
        changed |= setIfMissing(config, "teleport-preload.enabled", true);
        changed |= setIfMissing(config, "teleport-preload.radius", 3);
        changed |= setIfMissing(config, "portal-preload.enabled", true);
        changed |= setIfMissing(config, "portal-preload.radius", 4);
        changed |= setIfMissing(config, "adaptive-loading.enabled", false);
        changed |= setIfMissing(config, "adaptive-loading.ping-threshold-low", 50);
        changed |= setIfMissing(config, "adaptive-loading.ping-threshold-med", 150);
        changed |= setIfMissing(config, "adaptive-loading.ping-threshold-high", 300);
        changed |= setIfMissing(config, "geyser.auto-detect", true);
        changed |= setIfMissing(config, "geyser.radius-reduction", 2);
        changed |= setIfMissing(config, "chunk-cost.enabled", true);
        changed |= setIfMissing(config, "chunk-cost.update-interval", 100);
        changed |= setIfMissing(config, "chunk-cost.chunks-per-pass", 250);
        // List.of on its own gives an immutable list, so it is wrapped in an ArrayList and the
        // config holds a mutable one.
        changed |= setIfMissing(config, "entity-limiter.protected-types", new ArrayList<>(List.of("ITEM_FRAME", "GLOW_ITEM_FRAME", "PAINTING", "MINECART_CHEST", "MINECART_HOPPER")));
        // An empty list still creates the key, so later migrations leave it alone.
        changed |= setIfMissing(config, "entity-limiter.protected-items", new ArrayList<String>());
        changed |= setIfMissing(config, "smart-unloading.autosave", true);
        changed |= setIfMissing(config, "smart-unloading.autosave-interval", 600);
        changed |= setIfMissing(config, "region-tick-monitor.enabled", true);
        changed |= setIfMissing(config, "region-tick-monitor.update-interval", 20);
        changed |= setIfMissing(config, "map-overlay.enabled", true);
        changed |= setIfMissing(config, "map-overlay.top-count", 20);
        changed |= setIfMissing(config, "map-overlay.refresh-interval", 600);

        // Writes the file at most once, and only when at least one key was added, so an up-to-date
        // config is not rewritten on every start.
        if (changed) {
            plugin.saveConfig();
            plugin.getLogger().info("Config migrated with new default values.");
        }
    }

    /**
     * Returns true only when it added the key; a key already present keeps its value even if that
     * value's type differs from the default.
     */
    private boolean setIfMissing(FileConfiguration config, String key, Object defaultValue) {
        if (!config.contains(key)) {
            config.set(key, defaultValue);
            return true;
        }
        return false;
    }

    /**
     * Reads the top-level settings; for example, chunk-loading-radius 25 becomes 16 for both
     * dynamicRadius and defaultRadius, and 0 becomes 1.
     */
    private void loadGeneralConfig(FileConfiguration config) {
        cacheExpirationTime = Math.max(1000, config.getInt("cache-expiration-time", 30000));
        // Math.max(1, Math.min(20, v)) clamps v into 1..20: 30 gives 20 and -3 gives 1.
        maxChunksToLoad = Math.max(1, Math.min(20, config.getInt("max-chunks-to-load", 5)));
        dynamicRadius = Math.max(1, Math.min(16, config.getInt("chunk-loading-radius", 3)));
        defaultRadius = dynamicRadius;
        maxCacheSize = Math.max(64, Math.min(65536, config.getInt("max-cache-size", 2048)));
        worldBlacklist = config.getStringList("world-blacklist");
        broadcastMaintenanceChanges = config.getBoolean("broadcast-maintenance-changes", false);
        language = config.getString("language", "en");

        String logLevelStr = config.getString("logging-level", "INFO");
        try {
            // Uppercasing with Locale.ROOT makes info match INFO whatever the server's default
            // locale; Level.parse accepts level names and numeric values.
            logLevel = Level.parse(logLevelStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            logLevel = Level.INFO;
            plugin.getLogger().warning("Invalid logging-level in config. Using INFO.");
        }
        // Applied on every reload, so a changed logging-level takes effect without a restart.
        plugin.getLogger().setLevel(logLevel);
    }

    /**
     * Clamps the maintenance settings: the radius to 1..8, the tick threshold to 50.0..200.0 (30.0
     * becomes 50.0 and 250.0 becomes 200.0), and the memory threshold to 50.0..95.0.
     */
    private void loadMaintenanceConfig(FileConfiguration config) {
        maintenanceModeEnabled = config.getBoolean("maintenance.enabled", false);
        maintenanceModeRadius = Math.max(1, Math.min(8, config.getInt("maintenance.radius", 2)));
        maintenanceModeTickTimeThreshold = Math.max(50.0, Math.min(200.0, config.getDouble("maintenance.tick-time-threshold", 70.0)));
        maintenanceModeMemoryThreshold = Math.max(50.0, Math.min(95.0, config.getDouble("maintenance.memory-threshold", 80.0)));
    }

    /**
     * Example: high-tick-threshold 120 becomes 100.0, and low-memory-threshold 10 becomes 30.0.
     */
    private void loadDynamicRadiusConfig(FileConfiguration config) {
        dynamicRadiusEnabled = config.getBoolean("dynamic-radius.enabled", true);
        highTickThreshold = Math.max(30.0, Math.min(100.0, config.getDouble("dynamic-radius.high-tick-threshold", 50.0)));
        highMemoryThreshold = Math.max(50.0, Math.min(95.0, config.getDouble("dynamic-radius.high-memory-threshold", 75.0)));
        lowTickThreshold = Math.max(20.0, Math.min(80.0, config.getDouble("dynamic-radius.low-tick-threshold", 40.0)));
        lowMemoryThreshold = Math.max(30.0, Math.min(90.0, config.getDouble("dynamic-radius.low-memory-threshold", 60.0)));
    }

    /**
     * Builds the tier list from the direct children of permission-radius.tiers; with tiers vip: 5,
     * mvp: 8 and basic: 3, the result is mvp=8, vip=5, basic=3.
     */
    private void loadPermissionRadiusConfig(FileConfiguration config) {
        permissionRadiusEnabled = config.getBoolean("permission-radius.enabled", false);
        // A new list on each reload, so tiers removed from the file disappear; with no tiers
        // section it stays empty.
        permissionRadiusTiers = new ArrayList<>();
        ConfigurationSection tiers = config.getConfigurationSection("permission-radius.tiers");
        if (tiers != null) {
            // getKeys(false) returns only the immediate keys, not nested paths.
            for (String key : tiers.getKeys(false)) {
                permissionRadiusTiers.add(new AbstractMap.SimpleEntry<>(key, tiers.getInt(key)));
            }
            // Comparing b to a sorts in descending order of radius, so index 0 holds the largest
            // one.
            permissionRadiusTiers.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        }
    }

    /**
     * The times list passes through unchanged; the target is at least 10 with no upper limit, so 5
     * becomes 10.
     */
    private void loadScheduledOptConfig(FileConfiguration config) {
        scheduledOptEnabled = config.getBoolean("scheduled-optimization.enabled", false);
        scheduledOptTimes = config.getStringList("scheduled-optimization.times");
        scheduledOptTarget = Math.max(10, config.getInt("scheduled-optimization.aggressive-target", 100));
        scheduledOptLog = config.getBoolean("scheduled-optimization.log-results", true);
    }

    /**
     * A scan-interval below 60 is raised to 60; the whitelist is stored as read.
     */
    private void loadWorldGuardConfig(FileConfiguration config) {
        wgKeepRegionsLoaded = config.getBoolean("worldguard.keep-regions-loaded", false);
        wgCheckOnUnload = config.getBoolean("worldguard.check-on-unload", true);
        wgRegionWhitelist = config.getStringList("worldguard.region-whitelist");
        wgScanInterval = Math.max(60, config.getInt("worldguard.scan-interval", 300));
    }

    /**
     * Example: chunks-per-tick 50 becomes 20, and tps-threshold 5.0 becomes 10.0.
     */
    private void loadPreGenConfig(FileConfiguration config) {
        preGenChunksPerTick = Math.max(1, Math.min(20, config.getInt("pre-generation.chunks-per-tick", 3)));
        preGenTpsThreshold = Math.max(10.0, Math.min(20.0, config.getDouble("pre-generation.tps-threshold", 18.0)));
        preGenActionbar = config.getBoolean("pre-generation.actionbar-updates", true);
    }

    /**
     * Loads the remaining feature flags and limits; each numeric value is clamped where it is
     * read, and booleans keep their configured value.
     */
    private void loadFeatureConfig(FileConfiguration config) {
        // Entity Spawn Limiter
        entityLimiterEnabled = config.getBoolean("entity-limiter.enabled", false);
        entityLimitTotal = Math.max(1, config.getInt("entity-limiter.total-limit", 100));
        entityLimitHostile = Math.max(1, config.getInt("entity-limiter.hostile-limit", 30));
        entityLimitPassive = Math.max(1, config.getInt("entity-limiter.passive-limit", 40));
        entityLimitItems = Math.max(1, config.getInt("entity-limiter.item-limit", 50));

        // TPS Throttler
        tpsThrottleEnabled = config.getBoolean("tps-throttle.enabled", true);
        // For example, min-tps 25.0 becomes 20.0 and 0.5 becomes 1.0; target-tps below follows the
        // same range.
        tpsThrottleMin = Math.max(1.0, Math.min(20.0, config.getDouble("tps-throttle.min-tps", 15.0)));
        tpsThrottleTarget = Math.max(1.0, Math.min(20.0, config.getDouble("tps-throttle.target-tps", 19.0)));

        // Load Priority
        loadPriorityEnabled = config.getBoolean("load-priority.enabled", true);

        // Chunk Tickets
        ticketSystemEnabled = config.getBoolean("chunk-tickets.enabled", false);
        // A configured 0 or negative duration becomes 1.
        ticketDefaultDuration = Math.max(1, config.getInt("chunk-tickets.default-duration", 300));

        // Teleport Preload
        teleportPreloadEnabled = config.getBoolean("teleport-preload.enabled", true);
        teleportPreloadRadius = Math.max(1, Math.min(10, config.getInt("teleport-preload.radius", 3)));

        // Portal Preload
        portalPreloadEnabled = config.getBoolean("portal-preload.enabled", true);
        portalPreloadRadius = Math.max(1, Math.min(10, config.getInt("portal-preload.radius", 4)));

        // Adaptive Loading
        adaptiveLoadingEnabled = config.getBoolean("adaptive-loading.enabled", false);
        // A configured 0 becomes 1; the med and high thresholds below are handled the same way.
        pingThresholdLow = Math.max(1, config.getInt("adaptive-loading.ping-threshold-low", 50));
        pingThresholdMed = Math.max(1, config.getInt("adaptive-loading.ping-threshold-med", 150));
        pingThresholdHigh = Math.max(1, config.getInt("adaptive-loading.ping-threshold-high", 300));

        // Geyser Awareness
        geyserAutoDetect = config.getBoolean("geyser.auto-detect", true);
        // 12 becomes 10, and -1 becomes 0.
        geyserRadiusReduction = Math.max(0, Math.min(10, config.getInt("geyser.radius-reduction", 2)));

        // Chunk Cost Tracker
        chunkCostEnabled = config.getBoolean("chunk-cost.enabled", true);
        chunkCostUpdateInterval = Math.max(1, config.getInt("chunk-cost.update-interval", 100));

        // Region Tick Monitor
        regionTickMonitorEnabled = config.getBoolean("region-tick-monitor.enabled", true);
        regionTickUpdateInterval = Math.max(1, config.getInt("region-tick-monitor.update-interval", 20));

        // Map Overlay
        mapOverlayEnabled = config.getBoolean("map-overlay.enabled", true);
        // Example: top-count 500 becomes 200, and refresh-interval 5 becomes 20.
        mapOverlayTopCount = Math.max(1, Math.min(200, config.getInt("map-overlay.top-count", 20)));
        mapOverlayRefreshInterval = Math.max(20, config.getInt("map-overlay.refresh-interval", 600));

        // Chunk Processor Threads
        processorCoreThreads = Math.max(0, config.getInt("chunk-processor.core-threads", 0));
        // The thread counts are only kept non-negative, so -2 becomes 0.
        processorMaxThreads = Math.max(0, config.getInt("chunk-processor.max-threads", 0));

        // Entity Spawn Limiter extras
        entityCullCooldown = Math.max(500, config.getLong("entity-limiter.cull-cooldown", 5000));
        // Protected type and item names are stored as plain strings and are not checked against
        // any enum here.
        entityProtectedTypes = config.getStringList("entity-limiter.protected-types");
        entityProtectedItems = config.getStringList("entity-limiter.protected-items");

        // Chunk Cost Tracker extras
        chunkCostChunksPerPass = Math.max(20, Math.min(5000, config.getInt("chunk-cost.chunks-per-pass", 250)));

        // Chunk Heatmap autosave
        heatmapAutosaveEnabled = config.getBoolean("smart-unloading.autosave", true);
        // An autosave-interval below 60 is raised to 60.
        heatmapAutosaveInterval = Math.max(60, config.getInt("smart-unloading.autosave-interval", 600));
    }

    /**
     * Sets the key in memory, updates the cached flag so getters see the change at once, then
     * writes the whole config to disk.
     */
    public void saveMaintenanceMode(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("maintenance.enabled", enabled);
        this.maintenanceModeEnabled = enabled;
        plugin.saveConfig();
    }

    /**
     * Only writes the key; this class keeps no field for auto-maintenance, and no getter here
     * returns it.
     */
    public void saveAutoMaintenance(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("maintenance.auto-maintenance", enabled);
        plugin.saveConfig();
    }

    /**
     * Updates both radius fields and the file; the value is not clamped, so 40 stays 40 until the
     * next reload turns it into 16.
     */
    public void saveRadius(int radius) {
        FileConfiguration config = plugin.getConfig();
        config.set("chunk-loading-radius", radius);
        this.dynamicRadius = radius;
        this.defaultRadius = radius;
        plugin.saveConfig();
    }

    /**
     * Stored unclamped: 50 stays 50 until a reload clamps it to 20.
     */
    public void saveMaxChunksToLoad(int max) {
        FileConfiguration config = plugin.getConfig();
        config.set("max-chunks-to-load", max);
        this.maxChunksToLoad = max;
        plugin.saveConfig();
    }

    public void saveDynamicRadiusEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("dynamic-radius.enabled", enabled);
        this.dynamicRadiusEnabled = enabled;
        plugin.saveConfig();
    }

    /**
     * There is no cached field for this value; getSafetyRadius reads the config on each call, so
     * the new value is seen at once.
     */
    public void saveSafetyRadius(int radius) {
        FileConfiguration config = plugin.getConfig();
        config.set("smart-unloading.safety-radius", radius);
        plugin.saveConfig();
    }

    /**
     * Stored as given; the next reload clamps it into 1..8.
     */
    public void saveMaintenanceRadius(int radius) {
        FileConfiguration config = plugin.getConfig();
        config.set("maintenance.radius", radius);
        this.maintenanceModeRadius = radius;
        plugin.saveConfig();
    }

    // Feature saves
    public void saveEntityLimiterEnabled(boolean enabled) {
        // Each feature save below follows the same steps: set the key, update the cached field,
        // then write the file.
        FileConfiguration config = plugin.getConfig();
        config.set("entity-limiter.enabled", enabled);
        this.entityLimiterEnabled = enabled;
        plugin.saveConfig();
    }

    public void saveTpsThrottleEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("tps-throttle.enabled", enabled);
        this.tpsThrottleEnabled = enabled;
        plugin.saveConfig();
    }

    public void saveLoadPriorityEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("load-priority.enabled", enabled);
        this.loadPriorityEnabled = enabled;
        plugin.saveConfig();
    }

    public void saveTicketSystemEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("chunk-tickets.enabled", enabled);
        this.ticketSystemEnabled = enabled;
        plugin.saveConfig();
    }

    public void saveTeleportPreloadEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("teleport-preload.enabled", enabled);
        this.teleportPreloadEnabled = enabled;
        plugin.saveConfig();
    }

    public void savePortalPreloadEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("portal-preload.enabled", enabled);
        this.portalPreloadEnabled = enabled;
        plugin.saveConfig();
    }

    public void saveAdaptiveLoadingEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("adaptive-loading.enabled", enabled);
        this.adaptiveLoadingEnabled = enabled;
        plugin.saveConfig();
    }

    /**
     * The radius is stored without the 1..10 clamp that reload applies.
     */
    public void saveTeleportPreloadRadius(int radius) {
        FileConfiguration config = plugin.getConfig();
        config.set("teleport-preload.radius", radius);
        this.teleportPreloadRadius = radius;
        plugin.saveConfig();
    }

    /**
     * Like the teleport radius, this is stored unclamped until the next reload.
     */
    public void savePortalPreloadRadius(int radius) {
        FileConfiguration config = plugin.getConfig();
        config.set("portal-preload.radius", radius);
        this.portalPreloadRadius = radius;
        plugin.saveConfig();
    }

    public void saveGeyserAutoDetect(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("geyser.auto-detect", enabled);
        this.geyserAutoDetect = enabled;
        plugin.saveConfig();
    }

    public void saveChunkCostEnabled(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("chunk-cost.enabled", enabled);
        this.chunkCostEnabled = enabled;
        plugin.saveConfig();
    }

    /**
     * Reads live from the in-memory config with a default of 3 and no clamping, so a negative
     * value in the file is returned as is.
     */
    public int getSafetyRadius() {
        return plugin.getConfig().getInt("smart-unloading.safety-radius", 3);
    }

    public int getCacheExpirationTime() { return cacheExpirationTime; }
    public int getMaxChunksToLoad() { return maxChunksToLoad; }
    public int getDynamicRadius() { return dynamicRadius; }
    /**
     * Changes only the in-memory current radius; the file and defaultRadius stay as they were, and
     * the next reload or saveRadius replaces it.
     */
    public void setDynamicRadius(int radius) { this.dynamicRadius = radius; }
    public int getMaxCacheSize() { return maxCacheSize; }
    public boolean isDynamicRadiusEnabled() { return dynamicRadiusEnabled; }
    public double getHighTickThreshold() { return highTickThreshold; }
    public double getHighMemoryThreshold() { return highMemoryThreshold; }
    public double getLowTickThreshold() { return lowTickThreshold; }
    public double getLowMemoryThreshold() { return lowMemoryThreshold; }
    public boolean isMaintenanceModeEnabled() { return maintenanceModeEnabled; }
    public int getMaintenanceModeRadius() { return maintenanceModeRadius; }
    public double getMaintenanceModeTickTimeThreshold() { return maintenanceModeTickTimeThreshold; }
    public double getMaintenanceModeMemoryThreshold() { return maintenanceModeMemoryThreshold; }
    public int getDefaultRadius() { return defaultRadius; }
    /**
     * Returns the list held by this object, not a copy.
     */
    public List<String> getWorldBlacklist() { return worldBlacklist; }
    public boolean shouldBroadcastMaintenanceChanges() { return broadcastMaintenanceChanges; }
    public String getLanguage() { return language; }
    public boolean isPermissionRadiusEnabled() { return permissionRadiusEnabled; }
    /**
     * Highest radius first; empty when the tiers section is absent.
     */
    public List<Map.Entry<String, Integer>> getPermissionRadiusTiers() { return permissionRadiusTiers; }
    public boolean isScheduledOptEnabled() { return scheduledOptEnabled; }
    public List<String> getScheduledOptTimes() { return scheduledOptTimes; }
    public int getScheduledOptTarget() { return scheduledOptTarget; }
    public boolean isScheduledOptLog() { return scheduledOptLog; }
    public boolean isWgKeepRegionsLoaded() { return wgKeepRegionsLoaded; }
    public boolean isWgCheckOnUnload() { return wgCheckOnUnload; }
    public List<String> getWgRegionWhitelist() { return wgRegionWhitelist; }
    public int getWgScanInterval() { return wgScanInterval; }
    public int getPreGenChunksPerTick() { return preGenChunksPerTick; }
    public double getPreGenTpsThreshold() { return preGenTpsThreshold; }
    public boolean isPreGenActionbar() { return preGenActionbar; }

    // Entity Spawn Limiter getters
    public boolean isEntityLimiterEnabled() { return entityLimiterEnabled; }
    public int getEntityLimitTotal() { return entityLimitTotal; }
    public int getEntityLimitHostile() { return entityLimitHostile; }
    public int getEntityLimitPassive() { return entityLimitPassive; }
    public int getEntityLimitItems() { return entityLimitItems; }

    // TPS Throttler getters
    public boolean isTpsThrottleEnabled() { return tpsThrottleEnabled; }
    public double getTpsThrottleMin() { return tpsThrottleMin; }
    public double getTpsThrottleTarget() { return tpsThrottleTarget; }

    // Load Priority getter
    public boolean isLoadPriorityEnabled() { return loadPriorityEnabled; }

    // Chunk Ticket getters
    public boolean isTicketSystemEnabled() { return ticketSystemEnabled; }
    public int getTicketDefaultDuration() { return ticketDefaultDuration; }

    // Teleport Preload getters
    public boolean isTeleportPreloadEnabled() { return teleportPreloadEnabled; }
    public int getTeleportPreloadRadius() { return teleportPreloadRadius; }

    // Portal Preload getters
    public boolean isPortalPreloadEnabled() { return portalPreloadEnabled; }
    public int getPortalPreloadRadius() { return portalPreloadRadius; }

    // Adaptive Loading getters
    public boolean isAdaptiveLoadingEnabled() { return adaptiveLoadingEnabled; }
    public int getPingThresholdLow() { return pingThresholdLow; }
    public int getPingThresholdMed() { return pingThresholdMed; }
    public int getPingThresholdHigh() { return pingThresholdHigh; }

    // Geyser Awareness getters
    public boolean isGeyserAutoDetect() { return geyserAutoDetect; }
    public int getGeyserRadiusReduction() { return geyserRadiusReduction; }

    // Chunk Cost Tracker getters
    public boolean isChunkCostEnabled() { return chunkCostEnabled; }
    public int getChunkCostUpdateInterval() { return chunkCostUpdateInterval; }

    // Region Tick Monitor getters
    public boolean isRegionTickMonitorEnabled() { return regionTickMonitorEnabled; }
    public int getRegionTickUpdateInterval() { return regionTickUpdateInterval; }

    // Map Overlay getters
    public boolean isMapOverlayEnabled() { return mapOverlayEnabled; }
    public int getMapOverlayTopCount() { return mapOverlayTopCount; }
    public int getMapOverlayRefreshInterval() { return mapOverlayRefreshInterval; }

    // Entity Spawn Limiter extras getters
    public long getEntityCullCooldown() { return entityCullCooldown; }
    public List<String> getEntityProtectedTypes() { return entityProtectedTypes; }
    public List<String> getEntityProtectedItems() { return entityProtectedItems; }

    // Chunk Cost Tracker extras getters
    public int getChunkCostChunksPerPass() { return chunkCostChunksPerPass; }

    // Chunk Heatmap autosave getters
    public boolean isHeatmapAutosaveEnabled() { return heatmapAutosaveEnabled; }
    public int getHeatmapAutosaveInterval() { return heatmapAutosaveInterval; }

    // Processor Threads getters
    public int getProcessorCoreThreads() { return processorCoreThreads; }
    public int getProcessorMaxThreads() { return processorMaxThreads; }
}
