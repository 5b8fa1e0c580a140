/*
 * Tracks a heat score for each chunk and unloads the coldest loaded chunks that no player, freeze,
 * preload guard or WorldGuard check protects. Heat comes in from chunk load and access events. It
 * also comes from a sweep every 20 ticks that warms the loaded 5x5 chunks around each online
 * player and the loaded chunks around where that player's recent movement points. A timed decay
 * pass takes heat away again. All of these share the concurrent heatMap, and each ChunkHeatData is
 * locked while its heat is read and rewritten. performSmartUnload takes candidates from
 * identifyColdChunks, checks each one again, and unloads it on the main thread or schedules it per
 * region on Folia.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.hooks.WgBridge;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;

/**
 * Implements intelligent chunk unloading based on usage patterns and heat mapping.
 */
public class SmartChunkUnloader {

    private final ChunkManager plugin;
    /**
     * Keyed by world name and chunk coordinates. An entry is created on load, on access or by
     * nearby player heat, and is dropped on chunk unload or after a successful smart unload. The
     * map is concurrent because the decay and autosave timers are started through runAsyncTimer.
     */
    private final Map<ChunkIdentifier, ChunkHeatData> heatMap;
    /**
     * One movement history per player UUID, created the first time the player is tracked and
     * removed by onPlayerQuit.
     */
    private final Map<UUID, PlayerMovementData> playerMovement;
    private final ChunkProcessor chunkProcessor;
    /**
     * heatmap.yml in the plugin data folder; it is read once in the constructor and rewritten in
     * full by each save.
     */
    private final File dataFile;
    
    // Configuration - cached for performance
    private double heatDecayRate;
    private double visitHeatIncrease;
    private double proximityHeatBonus;
    private double coldThreshold;
    /**
     * Milliseconds, compared against ChunkHeatData.getAge.
     */
    private long minChunkAge;
    private int defaultSafetyRadius;
    /**
     * Stored in ticks, not milliseconds, because loadConfig divides the configured milliseconds by
     * 50.
     */
    private long heatDecayInterval;

    /**
     * Creates a new SmartChunkUnloader instance.
     */
    public SmartChunkUnloader(ChunkManager plugin, ChunkProcessor chunkProcessor) {
        this.plugin = plugin;
        this.chunkProcessor = chunkProcessor;
        this.heatMap = new ConcurrentHashMap<>();
        this.playerMovement = new ConcurrentHashMap<>();
        this.dataFile = new File(plugin.getDataFolder(), "heatmap.yml");

        // Config must load first because startHeatDecayTask reads heatDecayInterval. Saved heat is
        // loaded before any timer can change or save the map.
        loadConfig();
        loadHeatMapData();
        startHeatDecayTask();
        startMovementTracker();
        startAutosave();
    }
    
    /**
     * Start autosave task.
     */
    private void startAutosave() {
        if (plugin.getConfigManager().isHeatmapAutosaveEnabled()) {
            // The configured value is multiplied by 20 to get ticks, so 300 becomes 6000 ticks for
            // both the first delay and the period.
            long interval = plugin.getConfigManager().getHeatmapAutosaveInterval() * 20L;
            Scheduler.runAsyncTimer(plugin, this::saveHeatMapData, interval, interval);
        }
    }

    /**
     * Load configuration values.
     */
    private void loadConfig() {
        FileConfiguration config = plugin.getConfig();
        
        // With the defaults, heat shrinks to 95% per full idle minute, a visit adds 10, a player's
        // presence adds up to 5, and anything under 1.0 counts as cold.
        this.heatDecayRate = config.getDouble("smart-unloading.heat-decay-rate", 0.95);
        this.visitHeatIncrease = config.getDouble("smart-unloading.visit-heat-increase", 10.0);
        this.proximityHeatBonus = config.getDouble("smart-unloading.proximity-heat-bonus", 5.0);
        this.coldThreshold = config.getDouble("smart-unloading.cold-threshold", 1.0);
        this.minChunkAge = config.getLong("smart-unloading.min-chunk-age", 30000L);
        this.defaultSafetyRadius = config.getInt("smart-unloading.safety-radius", 3);
        // Converts milliseconds to ticks at 50 ms per tick, so the default 5000 becomes 100.
        this.heatDecayInterval = config.getLong("smart-unloading.heat-decay-interval", 5000L) / 50L;
    }
    
    /**
     * Reload configuration.
     */
    public void reloadConfig() {
        // Only the cached fields change; the decay timer that is already running keeps its old
        // period.
        loadConfig();
    }

    /**
     * Start heat decay task using Scheduler (ASYNC - heat decay is pure math).
     */
    private void startHeatDecayTask() {
        // A configured 500 ms gives 10 ticks, which this line raises to 20.
        long interval = Math.max(20L, heatDecayInterval); // Minimum 1 second
        Scheduler.runAsyncTimer(plugin, this::decayHeatValues, interval, interval);
    }

    /**
     * Start movement tracker using Scheduler (GLOBAL - iterates all players).
     */
    private void startMovementTracker() {
        Scheduler.runGlobalTimer(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                // On Folia each player's tracking is dispatched to that player's own entity
                // thread; otherwise it runs inline inside the global timer.
                if (Scheduler.isFolia()) {
                    // Folia: Need to run on player's entity thread
                    Scheduler.runEntity(plugin, player, () -> trackPlayerMovement(player));
                } else {
                    trackPlayerMovement(player);
                }
            }
        }, 20L, 20L);
    }

    /**
     * Records the player's position and warms the 5x5 loaded chunks around it. It then adds half
     * the proximity bonus (2.5 by default, before the entity multiplier) to each loaded chunk
     * within two chunks of the predicted destination.
     */
    private void trackPlayerMovement(Player player) {
        Location loc = player.getLocation();
        
        // Safety check: ensure world is valid
        if (loc.getWorld() == null) return;

        PlayerMovementData data = playerMovement.computeIfAbsent(player.getUniqueId(),
                k -> new PlayerMovementData());
        data.addLocation(loc);

        updateNearbyChunkHeat(loc, proximityHeatBonus);

        // Radius 2 gives a 5x5 square of 25 ids. The set stays empty until three locations have
        // been recorded.
        Set<ChunkIdentifier> predictedChunkIds = data.getPredictedChunkIds(2);
        
        for (ChunkIdentifier id : predictedChunkIds) {
            World predictedWorld = plugin.getServer().getWorld(id.worldName);
            // Predicted chunks that are not loaded are skipped, because increaseHeatById would
            // otherwise create map entries for them.
            if (predictedWorld != null && predictedWorld.isChunkLoaded(id.x, id.z)) {
                increaseHeatById(id, proximityHeatBonus * 0.5);
            }
        }
    }

    /**
     * Record chunk load event.
     */
    public void onChunkLoad(Chunk chunk) {
        // A chunk seen for the first time starts at heat 5.0, above the default cold threshold of
        // 1.0. Unlike onChunkAccess, loading adds no visit heat; it only refreshes the entity
        // data.
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkHeatData data = heatMap.computeIfAbsent(id, k -> new ChunkHeatData());
        data.recordVisit();
        updateChunkEntityData(chunk, data);
    }

    /**
     * Record chunk access event.
     */
    public void onChunkAccess(Chunk chunk) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkHeatData data = heatMap.computeIfAbsent(id, k -> new ChunkHeatData());
        data.recordVisit();
        // The increase is scaled by the chunk's stored entity count, which only onChunkLoad
        // refreshes.
        increaseHeatById(id, visitHeatIncrease);
    }

    /**
     * Record chunk unload event.
     */
    public void onChunkUnload(Chunk chunk) {
        // The heat history is discarded, so a chunk that reloads starts again at 5.0 with a fresh
        // load time and must age past minChunkAge before it can be chosen.
        heatMap.remove(new ChunkIdentifier(chunk));
    }

    /**
     * On Folia nothing is recorded here, so every chunk there keeps entityCount 0 and
     * hasImportantEntities false.
     */
    private void updateChunkEntityData(Chunk chunk, ChunkHeatData data) {
        // Entity check only off Folia
        if (!Scheduler.isFolia()) {
            try {
                Entity[] entities = chunk.getEntities();
                int tileEntities = ChunkUtils.countTileEntities(chunk);
                // More than five tile entities, or any villager, iron golem or custom-named
                // entity, marks the chunk as important. The loop stops at the first such entity.
                boolean hasImportant = tileEntities > 5;
                for (Entity entity : entities) {
                    if (entity instanceof Villager || entity instanceof IronGolem || entity.getCustomName() != null) {
                        hasImportant = true;
                        break;
                    }
                }
                // Adds entities and tile entities together. For example, 12 mobs plus 4 tile
                // entities gives 16, which later becomes a heat multiplier of 2.6.
                data.entityCount = entities.length + tileEntities;
                data.hasImportantEntities = hasImportant;
                if (hasImportant) {
                    // The doubled value is clamped at 1000 by updateHeat; a fresh chunk goes from
                    // 5.0 to 10.0.
                    synchronized (data) { data.updateHeat(data.getHeatValue() * 2.0); }
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Creates the entry if it is missing, so each caller decides whether a chunk should enter the
     * map at all.
     */
    private void increaseHeatById(ChunkIdentifier id, double amount) {
        ChunkHeatData data = heatMap.computeIfAbsent(id, k -> new ChunkHeatData());
        // Each counted entity adds 10%, capped at 10x. entityCount 25 gives 3.5, so a visit of 10
        // adds 35; entityCount 100 gives 11, which is clamped to 10.
        double entityMultiplier = Math.max(1.0, Math.min(10.0, 1.0 + (data.entityCount * 0.1)));
        // Keep the increase non-negative
        double adjustedAmount = Math.max(0.0, amount * entityMultiplier);
        // The read and the write happen under the entry's lock, so a concurrent decay pass cannot
        // overwrite this increase.
        synchronized (data) { data.updateHeat(data.getHeatValue() + adjustedAmount); }
    }

    /**
     * Update heat for chunks near a location using an iterative approach.
     */
    private void updateNearbyChunkHeat(Location location, double baseHeat) {
        if (location == null) return;
        World world = location.getWorld();
        if (world == null) return;

        // The shift floors toward negative infinity, so block -1 is in chunk -1 and block 17 is in
        // chunk 1.
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;
        String worldName = world.getName();

        // Iteratively process chunks within a 5x5 grid centered on player
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Distance-based falloff
                double distance = Math.sqrt(dx * dx + dz * dz);
                // With baseHeat 5, the centre gets 5.0, a side neighbour 2.5, and a corner two
                // chunks away 5/(1+2.83), about 1.31; the entity multiplier is applied afterwards.
                double heat = baseHeat / (1.0 + distance);

                // Only update chunks that are already loaded
                if (world.isChunkLoaded(centerX + dx, centerZ + dz)) {
                    increaseHeatById(new ChunkIdentifier(worldName, centerX + dx, centerZ + dz), heat);
                }
            }
        }
    }

    /**
     * Changes only heat numbers, never world state. Heat falls in proportion to how long each
     * chunk has been idle rather than by a fixed step, and the same multiplier is applied again on
     * every decay pass.
     */
    private void decayHeatValues() {
        heatMap.forEach((id, data) -> {
            synchronized (data) {
                double currentHeat = data.getHeatValue();
                // This return leaves only the lambda for this entry; forEach continues with the
                // next chunk.
                if (currentHeat <= 0) return;

                long timeSinceAccess = data.getTimeSinceLastAccess();
                // A lastAccess later than the current time gives a negative gap, and the entry is
                // left unchanged.
                if (timeSinceAccess < 0) return;

                // Idle time as a fraction of a minute, capped at 1. 30 s idle gives 0.5, so with
                // rate 0.95 the multiplier is 0.95^0.5, about 0.975, and heat 20 becomes about
                // 19.5. 60 s or more gives the full 0.95.
                double timeFactor = Math.min(1.0, Math.max(0.0, timeSinceAccess / 60000.0));
                double decayMultiplier = Math.pow(heatDecayRate, timeFactor);

                double newHeat = currentHeat * decayMultiplier;

                if (data.hasImportantEntities) {
                    // Important chunks are lifted to at least 5.0 on each pass, which stays above
                    // the default cold threshold.
                    newHeat = Math.max(newHeat, 5.0);
                }

                data.updateHeat(newHeat);
            }
        });
    }

    /**
     * Identify coldest chunks for unloading.
     */
    public List<ChunkIdentifier> identifyColdChunks(World world, int maxChunks) {
        ChunkFreezer freezer = plugin.getChunkFreezer();
        List<Map.Entry<ChunkIdentifier, Double>> coldChunkSnapshot = heatMap.entrySet().stream()
                .filter(entry -> entry.getKey().worldName.equals(world.getName()))
                .filter(entry -> world.isChunkLoaded(entry.getKey().x, entry.getKey().z))
                .filter(entry -> freezer == null || !freezer.isFrozen(entry.getKey().worldName, entry.getKey().x, entry.getKey().z))
                .filter(entry -> {
                    ChunkHeatData data = entry.getValue();
                    return data.getHeatValue() < coldThreshold
                            && data.getAge() > minChunkAge
                            && !data.hasImportantEntities;
                })
                .map(entry -> (Map.Entry<ChunkIdentifier, Double>) new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().getHeatValue()))
                .collect(Collectors.toList());

        coldChunkSnapshot.sort(Comparator.comparingDouble(Map.Entry::getValue));

        // Returns at most maxChunks ids, coldest first.
        return coldChunkSnapshot.stream()
                .limit(maxChunks)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Perform smart unloading of cold chunks.
     * 
     * Folia-compatible: Uses location-based scheduling.
     */
    public int performSmartUnload(World world, int maxUnloads) {
        // targetCount keeps the caller's limit before the per-world cap lowers maxUnloads, so a
        // re-queued call applies the cap itself.
        int targetCount = maxUnloads;
        if (world == null || maxUnloads <= 0) return 0;

        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        if (wsm != null) {
            WorldSettingsManager.WorldSettings settings = wsm.getSettings(world);
            // Returns 0 when the world's settings disable the plugin or smart unloading; otherwise
            // the per-tick chunk cap also bounds this batch.
            if (!settings.enabled || !settings.smartUnloading) return 0;
            maxUnloads = Math.min(maxUnloads, settings.maxChunksPerTick);
        }

        PreloadGuard guard = plugin.getPreloadGuard();
        // Nothing unloads in a world where pregeneration is active and pausing during it is
        // configured.
        if (guard != null && guard.isPauseDuringPregen() && guard.isPregenActive(world)) return 0;

        List<ChunkIdentifier> coldChunks = identifyColdChunks(world, maxUnloads);
        // Atomic because the Folia branch increments it from scheduled region tasks.
        AtomicInteger unloadedCount = new AtomicInteger(0);
        
        if (!Scheduler.isFolia()) {
            // Paper/Spigot: unloading must happen on the main thread
            if (!Bukkit.isPrimaryThread()) {
                // When called off the main thread, the whole call is queued again with the
                // original limit and 0 is returned; the eventual count is not reported back to
                // this caller.
                Scheduler.runGlobal(plugin, () -> performSmartUnload(world, targetCount));
                return 0; // Async nature
            }
            for (ChunkIdentifier id : coldChunks) {
                // Each candidate is checked again because heat, players and protection may have
                // changed since it was selected.
                if (world.isChunkLoaded(id.x, id.z)) {
                    Chunk chunk = world.getChunkAt(id.x, id.z);
                    if (chunk.isLoaded() && isChunkSafeToUnload(chunk)) {
                        // The heat entry is removed only when unload reports success, so a refused
                        // unload keeps its entry for a later attempt.
                        if (chunk.unload(true)) { // true = save
                            heatMap.remove(id);
                            unloadedCount.incrementAndGet();
                        }
                    }
                }
            }
            return unloadedCount.get();
        } else {
            // Folia: Need to schedule unload on region thread
            int scheduled = 0;
            for (ChunkIdentifier id : coldChunks) {
                // Aims the region task at the chunk's centre block, so chunk x 3 gives block x 56.
                // Y 64 only fills in the Location.
                Location loc = new Location(world, (id.x << 4) + 8, 64, (id.z << 4) + 8);
                Scheduler.runAt(plugin, loc, () -> {
                    // The safety check runs on the region thread when the task executes, not when
                    // it is scheduled.
                    if (isChunkSafeToUnload(world, id) && world.isChunkLoaded(id.x, id.z)) {
                        Chunk chunk = world.getChunkAt(id.x, id.z);
                        if (chunk.isLoaded()) {
                            chunk.unload(true);
                            heatMap.remove(id);
                            unloadedCount.incrementAndGet();
                        }
                    }
                });
                scheduled++;
            }
            // On Folia the return value counts scheduled tasks, not finished unloads.
            // unloadedCount is updated later and is not returned.
            return scheduled;
        }
    }

    /**
     * Any one check vetoes the unload. The chunk stays if it is frozen, protected by the preload
     * guard, protected according to WgBridge with the configured region whitelist (when that check
     * is enabled), or within the safety radius of a player.
     */
    private boolean isChunkSafeToUnload(Chunk chunk) {
        // Check frozen
        ChunkFreezer freezer = plugin.getChunkFreezer();
        if (freezer != null && freezer.isFrozen(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())) return false;

        // Check preload guard
        PreloadGuard guard = plugin.getPreloadGuard();
        if (guard != null && guard.isProtected(chunk.getWorld(), chunk.getX(), chunk.getZ())) return false;
        
        // Check WorldGuard protection (if configured)
        if (plugin.getConfigManager().isWgCheckOnUnload()
                && WgBridge.isChunkProtected(chunk, plugin.getConfigManager().getWgRegionWhitelist())) {
            return false;
        }

        // Check players nearby
        World world = chunk.getWorld();
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        // Per-world settings replace the config default whenever a settings manager exists.
        int radius = (wsm != null) ? wsm.getSettings(world).safetyRadius : defaultSafetyRadius;

        for (Player player : world.getPlayers()) {
            Location playerLoc = player.getLocation();
            if (playerLoc.getWorld() == null) continue;
            int playerChunkX = playerLoc.getBlockX() >> 4;
            int playerChunkZ = playerLoc.getBlockZ() >> 4;
            // Chebyshev distance in chunks. Chunk (5,5) with a player in chunk (3,7) gives
            // max(2,2)=2, which is within the default radius of 3, so the chunk stays.
            int distance = Math.max(Math.abs(chunk.getX() - playerChunkX), Math.abs(chunk.getZ() - playerChunkZ));
            if (distance <= radius) return false;
        }
        return true;
    }
    
    /**
     * Safety check for Folia-based unloading (uses World instead of Chunk).
     */
    private boolean isChunkSafeToUnload(World world, ChunkIdentifier id) {
        // Check frozen
        ChunkFreezer freezer = plugin.getChunkFreezer();
        // Runs the same checks as the Chunk version but from coordinates. No chunk is fetched
        // unless the WorldGuard check needs one and the chunk is still loaded.
        if (freezer != null && freezer.isFrozen(id.worldName, id.x, id.z)) return false;

        // Check preload guard
        PreloadGuard guard = plugin.getPreloadGuard();
        if (guard != null && guard.isProtected(world, id.x, id.z)) return false;

        // Check WorldGuard protection (if configured)
        if (plugin.getConfigManager().isWgCheckOnUnload() && world.isChunkLoaded(id.x, id.z)
                && WgBridge.isChunkProtected(world.getChunkAt(id.x, id.z), plugin.getConfigManager().getWgRegionWhitelist())) {
            return false;
        }

        // Check players nearby
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        int radius = (wsm != null) ? wsm.getSettings(world).safetyRadius : defaultSafetyRadius;

        for (Player player : world.getPlayers()) {
            Location playerLoc = player.getLocation();
            if (playerLoc.getWorld() == null) continue;
            int playerChunkX = playerLoc.getBlockX() >> 4;
            int playerChunkZ = playerLoc.getBlockZ() >> 4;
            int distance = Math.max(Math.abs(id.x - playerChunkX), Math.abs(id.z - playerChunkZ));
            if (distance <= radius) return false;
        }
        return true;
    }

    /**
     * Returns 0.0 for any chunk without an entry, whether it was unloaded or never seen. The
     * lookup adds nothing to the map.
     */
    public double getChunkHeat(String world, int x, int z) {
        ChunkIdentifier id = new ChunkIdentifier(world, x, z);
        ChunkHeatData data = heatMap.get(id);
        return data != null ? data.getHeatValue() : 0.0;
    }

    public Map<String, Object> getHeatMapStats() {
        Map<String, Object> stats = new HashMap<>();
        // NaN/Infinite protection
        double totalHeat = heatMap.values().stream().mapToDouble(ChunkHeatData::getHeatValue).filter(Double::isFinite).sum();
        // The average divides by every entry; an empty map reports 0.0 instead of dividing by
        // zero.
        double averageHeat = heatMap.isEmpty() ? 0.0 : totalHeat / heatMap.size();

        long coldChunks = heatMap.values().stream().filter(data -> data.getHeatValue() < coldThreshold).count();
        // Hot means heat above 50; chunks between the cold threshold and 50 fall into neither
        // count.
        long hotChunks = heatMap.values().stream().filter(data -> data.getHeatValue() > 50).count();

        stats.put("totalChunks", heatMap.size());
        stats.put("averageHeat", averageHeat);
        stats.put("coldChunks", coldChunks);
        stats.put("hotChunks", hotChunks);
        stats.put("totalHeat", totalHeat);
        return stats;
    }

    public void onPlayerQuit(Player player) {
        // Only the movement history is dropped; heat this player added stays on the chunks.
        playerMovement.remove(player.getUniqueId());
    }

    /**
     * An empty map writes nothing, so an older heatmap.yml stays on disk. Entries are numbered
     * chunks.0, chunks.1 and so on, each holding the identifier's key string. Iterating the
     * concurrent map gives a weakly consistent snapshot while other threads keep changing it.
     */
    public void saveHeatMapData() {
        if (heatMap.isEmpty()) return;

        YamlConfiguration data = new YamlConfiguration();
        int count = 0;

        for (Map.Entry<ChunkIdentifier, ChunkHeatData> entry : heatMap.entrySet()) {
            ChunkIdentifier id = entry.getKey();
            ChunkHeatData heat = entry.getValue();
            String key = "chunks." + count;

            data.set(key + ".key", id.toKey());
            data.set(key + ".heat", heat.getHeatValue());
            data.set(key + ".lastAccess", heat.getLastAccess());
            data.set(key + ".loadTime", heat.getLoadTime());
            data.set(key + ".visits", heat.getVisitCount());
            count++;
        }

        data.set("meta.count", count);
        data.set("meta.saved", System.currentTimeMillis());

        try {
            data.save(dataFile);
            plugin.getLogger().info("Saved " + count + " heat map entries");
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save heat map data: " + e.getMessage());
        }
    }

    /**
     * Loaded entries are added to whatever heatMap already holds. Missing heat defaults to 5.0 and
     * missing timestamps to the current time, which makes such chunks look freshly loaded and
     * accessed.
     */
    public void loadHeatMapData() {
        if (!dataFile.exists()) return;

        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        int loaded = 0;

        if (data.contains("chunks")) {
            for (String key : data.getConfigurationSection("chunks").getKeys(false)) {
                String path = "chunks." + key;
                String rawKey = data.getString(path + ".key");
                // A section without a .key field uses its own name with underscores turned into
                // semicolons, so world_3_-4 becomes world;3;-4. A world name containing an
                // underscore gives more than three parts, fromKey returns null, and the entry is
                // skipped. A non-numeric coordinate throws NumberFormatException out of this
                // method.
                ChunkIdentifier id = rawKey != null ? ChunkIdentifier.fromKey(rawKey) : ChunkIdentifier.fromKey(key.replace("_", ";"));
                
                if (id != null) {
                    double heat = data.getDouble(path + ".heat", 5.0);
                    long lastAccess = data.getLong(path + ".lastAccess", System.currentTimeMillis());
                    long loadTime = data.getLong(path + ".loadTime", System.currentTimeMillis());
                    int visits = data.getInt(path + ".visits", 0);

                    heatMap.put(id, new ChunkHeatData(heat, lastAccess, loadTime, visits));
                    loaded++;
                }
            }
        }

        if (loaded > 0) plugin.getLogger().info("Loaded " + loaded + " heat map entries");
    }

    /**
     * Saves before clearing; the reverse order would hit the empty-map return in saveHeatMapData
     * and write nothing.
     */
    public void cleanup() {
        saveHeatMapData();
        heatMap.clear();
        playerMovement.clear();
    }

    /**
     * Usage state for one chunk. Timestamps and the visit count are atomics, heat and the entity
     * fields are volatile, and callers that read, change and write heat lock the instance.
     */
    public static class ChunkHeatData {
        private final AtomicLong lastAccess;
        private final AtomicLong loadTime;
        private final AtomicInteger visitCount;
        private volatile double heatValue;
        private volatile double peakHeat;
        private volatile boolean hasImportantEntities;
        private volatile int entityCount;

        public ChunkHeatData() {
            this.lastAccess = new AtomicLong(System.currentTimeMillis());
            this.loadTime = new AtomicLong(System.currentTimeMillis());
            this.visitCount = new AtomicInteger(0);
            // New entries start at 5.0, above the default cold threshold of 1.0.
            this.heatValue = 5.0;
            this.peakHeat = 5.0;
        }

        /**
         * Restores a saved entry; peakHeat starts from the loaded heat.
         */
        public ChunkHeatData(double heat, long lastAccess, long loadTime, int visits) {
            this.lastAccess = new AtomicLong(lastAccess);
            this.loadTime = new AtomicLong(loadTime);
            this.visitCount = new AtomicInteger(visits);
            this.heatValue = heat;
            this.peakHeat = heat;
        }

        public void recordVisit() {
            // Only lastAccess moves; loadTime stays fixed, so age keeps growing across visits.
            lastAccess.set(System.currentTimeMillis());
            visitCount.incrementAndGet();
        }

        public void updateHeat(double newHeat) {
            // NaN or infinite input resets heat to 0. Finite input is clamped to the range 0 to
            // 1000, so 1500 stores 1000 and -3 stores 0.
            if (!Double.isFinite(newHeat)) {
                this.heatValue = 0.0;
                return;
            }
            this.heatValue = Math.max(0.0, Math.min(1000.0, newHeat));
            if (heatValue > peakHeat) peakHeat = heatValue;
        }

        public double getHeatValue() { 
            final double h = this.heatValue;
            return Double.isFinite(h) ? h : 0.0; 
        }
        /**
         * Age counts from loadTime, which for restored entries comes from the file, so a restored
         * chunk can already be older than minChunkAge.
         */
        public long getAge() { return System.currentTimeMillis() - loadTime.get(); }
        public long getTimeSinceLastAccess() { return System.currentTimeMillis() - lastAccess.get(); }
        public int getVisitCount() { return visitCount.get(); }
        public long getLastAccess() { return lastAccess.get(); }
        public long getLoadTime() { return loadTime.get(); }
    }

    /**
     * Value key for heatMap. Two identifiers are equal when the world name and both chunk
     * coordinates match, and hashCode uses the same three fields.
     */
    public static class ChunkIdentifier {
        public final String worldName;
        public final int x;
        public final int z;

        /**
         * Copies the world name and coordinates; the chunk itself is not kept.
         */
        public ChunkIdentifier(Chunk chunk) {
            this.worldName = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
        }

        public ChunkIdentifier(String worldName, int x, int z) {
            this.worldName = worldName;
            this.x = x;
            this.z = z;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkIdentifier that)) return false;
            return x == that.x && z == that.z && worldName.equals(that.worldName);
        }

        @Override
        public int hashCode() { return Objects.hash(worldName, x, z); }

        /**
         * Semicolon form such as world;3;-4, the format loadHeatMapData expects under .key.
         */
        public String toKey() { return worldName + ";" + x + ";" + z; }

        /**
         * Accepts world;x;z or world:x:z. The colon form splits on the last two colons, so
         * my:world:3:-4 gives world my:world, x 3 and z -4. The semicolon form needs exactly three
         * parts, so a world name containing ';' returns null.
         */
        public static ChunkIdentifier fromKey(String key) {
            if (key.contains(";")) {
                String[] parts = key.split(";");
                if (parts.length != 3) return null;
                return new ChunkIdentifier(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
            int lastColon = key.lastIndexOf(':');
            if (lastColon < 0) return null;
            int secondColon = key.lastIndexOf(':', lastColon - 1);
            if (secondColon < 0) return null;
            String world = key.substring(0, secondColon);
            int xVal = Integer.parseInt(key.substring(secondColon + 1, lastColon));
            int zVal = Integer.parseInt(key.substring(lastColon + 1));
            return new ChunkIdentifier(world, xVal, zVal);
        }
    }

    /**
     * Keeps the last 16 sampled locations and extrapolates a destination from their average step.
     * addLocation is synchronized, and the destination is volatile so getPredictedChunkIds can
     * read it without the lock.
     */
    public static class PlayerMovementData {
        private final Deque<Location> recentLocations = new ArrayDeque<>(16);
        private volatile Location predictedDestination;
        private double directionX;
        private double directionZ;

        public synchronized void addLocation(Location loc) {
            if (loc == null || loc.getWorld() == null) return;
            recentLocations.addLast(loc);
            // The window is bounded, so the 17th sample evicts the oldest.
            if (recentLocations.size() > 16) recentLocations.pollFirst();
            calculateMovementPattern();
        }

        private void calculateMovementPattern() {
            // With fewer than three samples, the previous prediction (initially null) stays in
            // place.
            if (recentLocations.size() < 3) return;
            List<Location> locs = new ArrayList<>(recentLocations);
            int size = locs.size();
            double avgDirX = 0, avgDirZ = 0;
            for (int i = 1; i < size; i++) {
                Location prev = locs.get(i - 1);
                Location curr = locs.get(i);
                // A step across a world change adds nothing to the sums but still counts in the
                // divisor below, which shrinks the average.
                if (prev.getWorld() == null || curr.getWorld() == null || !prev.getWorld().equals(curr.getWorld())) continue;
                avgDirX += curr.getX() - prev.getX();
                avgDirZ += curr.getZ() - prev.getZ();
            }
            // Samples at x=0, 4 and 8 give steps of 4 and 4, an average of 4, and a prediction of
            // 8 + 4×10 = 48, which is in chunk 3. Since the tracker samples every 20 ticks, this
            // points about ten samples ahead.
            directionX = avgDirX / (size - 1);
            directionZ = avgDirZ / (size - 1);
            Location last = locs.get(size - 1);
            if (last.getWorld() != null) {
                double predictX = last.getX() + (directionX * 10);
                double predictZ = last.getZ() + (directionZ * 10);
                // Y is carried over unchanged; only x and z are extrapolated.
                predictedDestination = new Location(last.getWorld(), predictX, last.getY(), predictZ);
            }
        }

        /**
         * Returns a square of (2·radius+1)² ids around the predicted destination. It may include
         * chunks that are not loaded, which callers filter out.
         */
        public Set<ChunkIdentifier> getPredictedChunkIds(int radius) {
            Set<ChunkIdentifier> chunks = new HashSet<>();
            Location destination = this.predictedDestination;
            if (destination == null) return chunks;
            World world = destination.getWorld();
            if (world == null) return chunks;
            int centerX = destination.getBlockX() >> 4;
            int centerZ = destination.getBlockZ() >> 4;
            String worldName = world.getName();
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    chunks.add(new ChunkIdentifier(worldName, centerX + x, centerZ + z));
                }
            }
            return chunks;
        }
    }
}
