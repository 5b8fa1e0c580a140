/*
 * Dispatches chunk-related events along two paths: each event goes to Bukkit's plugin manager
 * (except on Folia), then to plain consumers registered per ChunkEventType. The fire helpers build
 * one of four concrete ChunkEvent subclasses and pass it to fireEvent. fireEvent picks the
 * consumer list from the type fixed in that subclass's constructor. Listener lists live in a
 * concurrent map filled with one list per type at construction, so registering and firing may
 * happen on different threads.
 */
package cm.chunkManager.events;

import cm.chunkManager.utils.Scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chunk Event Manager
 * Fires custom events for chunk operations
 */
public class ChunkEventManager {

    private final JavaPlugin plugin;
    /**
     * Holds an entry for every ChunkEventType from construction on, and entries are never removed,
     * so get(type) below always finds a list for a non-null type.
     */
    private final Map<ChunkEventType, List<Consumer<ChunkEvent>>> listeners;

    public ChunkEventManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.listeners = new ConcurrentHashMap<>();

        for (ChunkEventType type : ChunkEventType.values()) {
            // A CopyOnWriteArrayList lets fireEvent iterate a snapshot while other threads
            // register or unregister, without ConcurrentModificationException; a change made
            // during dispatch applies from the next fire.
            listeners.put(type, new CopyOnWriteArrayList<>());
        }
    }

    public void registerListener(ChunkEventType type, Consumer<ChunkEvent> listener) {
        // Adding the same consumer twice stores it twice, so it runs twice per event; a null type
        // makes the ConcurrentHashMap lookup throw.
        listeners.get(type).add(listener);
    }

    public void unregisterListener(ChunkEventType type, Consumer<ChunkEvent> listener) {
        // Removes only the first entry equal to the argument, which for lambdas means the very
        // instance that was registered; an unknown consumer is ignored.
        listeners.get(type).remove(listener);
    }

    /**
     * Both paths receive the same event object, so metadata or a cancel flag set by one listener
     * is seen by those that run later. When the Bukkit dispatch is scheduled, the consumers below
     * run first on the calling thread, and fireEvent returns before any Bukkit listener has run.
     */
    public void fireEvent(ChunkEvent event) {
        // On Folia the plugin-manager dispatch is skipped and only the registered consumers are
        // called.
        if (!Scheduler.isFolia()) {
            try {
                if (Bukkit.isPrimaryThread()) {
                    plugin.getServer().getPluginManager().callEvent(event);
                } else {
                    Scheduler.runGlobal(plugin,
                            () -> plugin.getServer().getPluginManager().callEvent(event));
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to dispatch Bukkit event: " + e.getMessage());
            }
        }

        // Consumers are chosen by the event's own type tag and run in registration order.
        for (Consumer<ChunkEvent> listener : listeners.get(event.getEventType())) {
            try {
                listener.accept(event);
            } catch (Exception e) {
                plugin.getLogger().severe("Error in chunk event listener: " + e.getMessage());
            }
        }
    }

    public void fireLoadEvent(Chunk chunk, boolean isAsync, Player requester) {
        // The event is tagged PRE_LOAD, so only consumers registered for PRE_LOAD receive it.
        fireEvent(new ChunkLoadEvent(chunk, isAsync, requester));
    }

    public void fireUnloadEvent(Chunk chunk, ChunkUnloadEvent.UnloadReason reason) {
        fireEvent(new ChunkUnloadEvent(chunk, reason));
    }

    public void fireOptimizationEvent(Chunk chunk, ChunkOptimizationEvent.OptimizationType type,
                                      int affected, double gain) {
        // The constructor tags it OPTIMIZATION_START whatever the optimization type, so
        // OPTIMIZATION_START consumers are the ones called.
        fireEvent(new ChunkOptimizationEvent(chunk, type, affected, gain));
    }

    public void fireHeatChangeEvent(Chunk chunk, double oldHeat, double newHeat,
                                    ChunkHeatChangeEvent.HeatChangeReason reason) {
        fireEvent(new ChunkHeatChangeEvent(chunk, oldHeat, newHeat, reason));
    }

    /**
     * Builds a new HashMap at call time with every type present, 0 where nothing is registered;
     * later registrations do not change it.
     */
    public Map<ChunkEventType, Integer> getListenerCounts() {
        Map<ChunkEventType, Integer> counts = new HashMap<>();
        for (Map.Entry<ChunkEventType, List<Consumer<ChunkEvent>>> entry : listeners.entrySet()) {
            counts.put(entry.getKey(), entry.getValue().size());
        }
        return counts;
    }

    public enum ChunkEventType {
        PRE_LOAD,
        POST_LOAD,
        PRE_UNLOAD,
        POST_UNLOAD,
        OPTIMIZATION_START,
        OPTIMIZATION_END,
        HEAT_CHANGE,
        PRIORITY_CHANGE,
        CACHE_HIT,
        CACHE_MISS,
        PREFETCH_SUCCESS,
        PREFETCH_FAIL
    }

    /**
     * Stamps each event with its type tag, its creation time in epoch milliseconds and an empty
     * mutable metadata map; subclasses fix the tag and supply Bukkit's handler list.
     */
    public static abstract class ChunkEvent extends Event {
        protected final Chunk chunk;
        protected final ChunkEventType type;
        protected final long timestamp;
        /**
         * getMetadata returns this map itself, so callers can add or remove entries directly as
         * well as through setMetadata.
         */
        protected final Map<String, Object> metadata;

        public ChunkEvent(Chunk chunk, ChunkEventType type) {
            this.chunk = chunk;
            this.type = type;
            this.timestamp = System.currentTimeMillis();
            this.metadata = new HashMap<>();
        }

        public Chunk getChunk() { return chunk; }
        public ChunkEventType getEventType() { return type; }
        public long getTimestamp() { return timestamp; }
        public Map<String, Object> getMetadata() { return metadata; }
        public void setMetadata(String key, Object value) { metadata.put(key, value); }
    }

    public static class ChunkLoadEvent extends ChunkEvent implements Cancellable {
        /**
         * Each concrete event class keeps its own static HandlerList, returned by both getHandlers
         * and getHandlerList, which Bukkit uses to find listeners for that class.
         */
        private static final HandlerList HANDLERS = new HandlerList();
        private boolean cancelled = false;
        private final boolean isAsync;
        private final Player requester;

        public ChunkLoadEvent(Chunk chunk, boolean isAsync, Player requester) {
            super(chunk, ChunkEventType.PRE_LOAD);
            this.isAsync = isAsync;
            this.requester = requester;
        }

        public boolean isAsync() { return isAsync; }
        public Player getRequester() { return requester; }

        /**
         * The cancel flag starts false and is only stored here; fireEvent does not read it.
         */
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    public static class ChunkUnloadEvent extends ChunkEvent implements Cancellable {
        private static final HandlerList HANDLERS = new HandlerList();
        private boolean cancelled = false;
        private final UnloadReason reason;

        public ChunkUnloadEvent(Chunk chunk, UnloadReason reason) {
            super(chunk, ChunkEventType.PRE_UNLOAD);
            this.reason = reason;
        }

        public UnloadReason getReason() { return reason; }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }

        public enum UnloadReason {
            MANUAL, AUTOMATIC, OPTIMIZATION, MEMORY_PRESSURE, IDLE_TIMEOUT
        }
    }

    public static class ChunkOptimizationEvent extends ChunkEvent {
        private static final HandlerList HANDLERS = new HandlerList();
        private final int chunksAffected;
        private final OptimizationType optimizationType;
        private final double performanceGain;

        public ChunkOptimizationEvent(Chunk chunk, OptimizationType type, int affected, double gain) {
            super(chunk, ChunkEventType.OPTIMIZATION_START);
            this.optimizationType = type;
            this.chunksAffected = affected;
            this.performanceGain = gain;
        }

        public OptimizationType getOptimizationType() { return optimizationType; }
        public int getChunksAffected() { return chunksAffected; }
        public double getPerformanceGain() { return performanceGain; }

        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }

        public enum OptimizationType {
            ENTITY_CLEANUP, TILE_ENTITY_OPTIMIZATION, LIGHT_RECALCULATION,
            MEMORY_COMPACTION, REGION_MERGE
        }
    }

    public static class ChunkHeatChangeEvent extends ChunkEvent {
        private static final HandlerList HANDLERS = new HandlerList();
        private final double oldHeat;
        private final double newHeat;
        private final HeatChangeReason reason;

        /**
         * Both heat values are kept rather than a delta; a listener derives the change, for
         * example 12.0 to 15.5 is +3.5.
         */
        public ChunkHeatChangeEvent(Chunk chunk, double oldHeat, double newHeat, HeatChangeReason reason) {
            super(chunk, ChunkEventType.HEAT_CHANGE);
            this.oldHeat = oldHeat;
            this.newHeat = newHeat;
            this.reason = reason;
        }

        public double getOldHeat() { return oldHeat; }
        public double getNewHeat() { return newHeat; }
        public HeatChangeReason getReason() { return reason; }

        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }

        public enum HeatChangeReason {
            PLAYER_ACTIVITY, ENTITY_SPAWN, REDSTONE_ACTIVITY, TIME_DECAY, MANUAL_ADJUSTMENT
        }
    }
}
