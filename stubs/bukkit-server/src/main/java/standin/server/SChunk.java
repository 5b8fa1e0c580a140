// Stand-in server: a chunk with its placed blocks, tile entities, entities, force-load flag and plug-in tickets.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.Plugin;

public class SChunk implements Chunk {
    static final Set<Material> TILES = EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL, Material.FURNACE,
            Material.BLAST_FURNACE, Material.SMOKER, Material.HOPPER, Material.DROPPER, Material.DISPENSER, Material.SPAWNER,
            Material.BEACON, Material.ENCHANTING_TABLE, Material.BREWING_STAND, Material.SHULKER_BOX, Material.ENDER_CHEST,
            Material.OAK_SIGN, Material.PLAYER_HEAD, Material.COMPARATOR);
    final SWorld world;
    final int x, z;
    final Map<Integer, Material> blocks = new ConcurrentHashMap<>(); // placed blocks by local x|y|z
    final List<SEntity> entities = new CopyOnWriteArrayList<>();
    final Set<Plugin> tickets = new CopyOnWriteArraySet<>();
    volatile boolean loaded, forced;
    volatile long lastUsed;

    SChunk(SWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    void load(boolean fresh) {
        loaded = true;
        world.server.getPluginManager().callEvent(new ChunkLoadEvent(this, fresh));
    }

    static int pos(int lx, int y, int lz) { return (y + 2048) << 8 | (lx & 15) << 4 | (lz & 15); }

    Material type(int lx, int y, int lz) {
        Material m = blocks.get(pos(lx, y, lz));
        return m != null ? m : world.generated(x, z, y);
    }

    void set(int lx, int y, int lz, Material m) { blocks.put(pos(lx, y, lz), m); }

    int highest(int lx, int lz) {
        for (int y = world.getMaxHeight() - 1; y >= world.getMinHeight(); y--) if (!type(lx, y, lz).isAir()) return y;
        return world.getMinHeight() - 1; // an empty column: below the world, as a real height map says
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    public boolean isLoaded() { return loaded; }
    public boolean isForceLoaded() { return forced; }
    public Collection<Plugin> getPluginChunkTickets() { return new ArrayList<>(tickets); }

    public boolean load() {
        world.getChunkAt(x, z);
        return true;
    }

    public boolean unload() { return unload(true); }

    // Fails (false) while a player, a force-load or a plug-in ticket holds the chunk, as on a real server.
    public boolean unload(boolean save) {
        if (!world.server.isPrimaryThread()) throw new IllegalStateException("Asynchronous chunk unload!");
        if (!loaded) return true;
        if (world.held(this)) return false;
        world.server.getPluginManager().callEvent(new ChunkUnloadEvent(this, save));
        loaded = false;
        return true;
    }

    public void setForceLoaded(boolean force) {
        world.server.onMain(() -> {
            forced = force;
            if (force) load();
            return null;
        });
    }

    public boolean addPluginChunkTicket(Plugin plugin) {
        // A disabled plugin gets an IllegalStateException here, while Bukkit's check throws
        // IllegalArgumentException.
        if (!plugin.isEnabled()) throw new IllegalStateException("plugin is not enabled");
        return world.server.onMain(() -> {
            load();
            return tickets.add(plugin);
        });
    }

    public boolean removePluginChunkTicket(Plugin plugin) { return tickets.remove(plugin); }

    public Entity[] getEntities() {
        if (!loaded) load();
        List<Entity> out = new ArrayList<>(entities);
        for (SPlayer p : world.server.players.values()) {
            Location l = p.getLocation();
            if (l.getWorld() == world && l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) out.add(p);
        }
        return out.toArray(new Entity[0]);
    }

    public BlockState[] getTileEntities() {
        if (!loaded) load();
        List<BlockState> out = new ArrayList<>();
        blocks.forEach((p, m) -> {
            if (TILES.contains(m)) out.add(new Tile(m, (x << 4) + (p >> 4 & 15), (p >> 8) - 2048, (z << 4) + (p & 15)));
        });
        return out.toArray(new BlockState[0]);
    }

    public ChunkSnapshot getChunkSnapshot() { return getChunkSnapshot(true, false, false); }

    /**
     * The three flags are ignored: the snapshot always keeps the placed blocks and offers no biome
     * data, unlike Bukkit, where the flags choose what it copies.
     */
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxblocky, boolean includeBiome, boolean includeBiomeTempRain) {
        SChunk copy = new SChunk(world, x, z);
        copy.blocks.putAll(blocks);
        return new ChunkSnapshot() {
            public int getX() { return x; }
            public int getZ() { return z; }
            public String getWorldName() { return world.getName(); }
            public Material getBlockType(int lx, int y, int lz) {
                if (y < world.getMinHeight() || y >= world.getMaxHeight()) throw new IllegalArgumentException("y out of range (expected " + world.getMinHeight() + "-" + (world.getMaxHeight() - 1) + ", got " + y + ")");
                return copy.type(lx, y, lz);
            }
            // Always answers here, while a Bukkit snapshot made with includeMaxblocky false has no
            // height map and throws IllegalStateException.
            public int getHighestBlockYAt(int lx, int lz) { return copy.highest(lx, lz); }
        };
    }

    class Tile implements BlockState {
        final Material type;
        final int bx, by, bz;

        Tile(Material type, int bx, int by, int bz) {
            this.type = type;
            this.bx = bx;
            this.by = by;
            this.bz = bz;
        }

        public Material getType() { return type; }
        public World getWorld() { return world; }
        public int getX() { return bx; }
        public int getY() { return by; }
        public int getZ() { return bz; }
        public Location getLocation() { return new Location(world, bx, by, bz); }
        public Chunk getChunk() { return SChunk.this; }
    }

    @Override
    public String toString() { return "CraftChunk{x=" + x + "z=" + z + "}"; }
}
