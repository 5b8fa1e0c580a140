// Stand-in server: a flat world whose chunks are generated on first access and loaded/unloaded like a real server's.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class SWorld implements World {
    final StandinServer server;
    private final String name;
    private final UUID uid;
    private final Environment env;
    final Map<Long, SChunk> chunks = new ConcurrentHashMap<>(); // every chunk ever generated (the "region files")

    SWorld(StandinServer server, String name, Environment env) {
        this.server = server;
        this.name = name;
        this.env = env;
        // The UID is derived from the world name, so it is the same on every run; a real server
        // generates a random UID once and keeps it in the world's folder.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes());
    }

    static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    /** Generated terrain: the block at height y of every column of chunk cx, cz. */
    Material generated(int cx, int cz, int y) {
        return switch (env) {
            case NETHER -> y == 0 ? Material.BEDROCK : y < 64 ? Material.NETHERRACK : Material.AIR;
            // the main island; the outer end is void
            case THE_END -> Math.max(Math.abs(cx), Math.abs(cz)) <= 6 && y < 48 ? Material.END_STONE : Material.AIR;
            default -> y == -64 ? Material.BEDROCK : y < 60 ? Material.STONE : y < 63 ? Material.DIRT : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
        };
    }

    int groundY() { return env == Environment.THE_END ? 47 : 63; }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return env; }
    public int getMinHeight() { return env == Environment.NORMAL ? -64 : 0; }
    public int getMaxHeight() { return env == Environment.NORMAL ? 320 : 256; }
    public int getViewDistance() { return server.viewDistance; }

    public Location getSpawnLocation() {
        return env == Environment.THE_END ? new Location(this, 100, groundY() + 1, 0) : new Location(this, 0, groundY() + 1, 0);
    }

    SChunk chunk(int x, int z) { return chunks.get(key(x, z)); }

    public SChunk getChunkAt(int x, int z) {
        return server.onMain(() -> {
            SChunk c = chunks.get(key(x, z));
            boolean fresh = c == null;
            if (fresh) chunks.put(key(x, z), c = new SChunk(this, x, z));
            c.lastUsed = server.currentTick;
            if (!c.loaded) c.load(fresh);
            return c;
        });
    }

    public Chunk getChunkAt(Location location) { return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4); }

    /** Paper API: the chunk is loaded (or generated) at the next tick, on the main thread, and the future completed there. */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        CompletableFuture<Chunk> f = new CompletableFuture<>();
        server.post(() -> {
            try {
                f.complete(getChunkAt(x, z));
            } catch (RuntimeException e) {
                f.completeExceptionally(e);
            }
        });
        return f;
    }

    public boolean isChunkLoaded(int x, int z) {
        SChunk c = chunks.get(key(x, z));
        return c != null && c.loaded;
    }

    public boolean isChunkGenerated(int x, int z) { return chunks.containsKey(key(x, z)); }

    public boolean loadChunk(int x, int z, boolean generate) {
        if (!generate && !isChunkGenerated(x, z)) return false;
        getChunkAt(x, z);
        return true;
    }

    public boolean unloadChunk(int x, int z, boolean save) {
        SChunk c = chunks.get(key(x, z));
        return c == null || c.unload(save);
    }

    public Chunk[] getLoadedChunks() { return loaded().toArray(new Chunk[0]); }

    List<SChunk> loaded() {
        List<SChunk> out = new ArrayList<>();
        for (SChunk c : chunks.values()) if (c.loaded) out.add(c);
        return out;
    }

    public Collection<Chunk> getForceLoadedChunks() {
        List<Chunk> out = new ArrayList<>();
        for (SChunk c : chunks.values()) if (c.loaded && c.forced) out.add(c);
        return out;
    }

    public Map<Plugin, Collection<Chunk>> getPluginChunkTickets() {
        Map<Plugin, Collection<Chunk>> out = new HashMap<>();
        for (SChunk c : chunks.values()) {
            for (Plugin p : c.tickets) out.computeIfAbsent(p, k -> new ArrayList<>()).add(c);
        }
        return out;
    }

    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (SChunk c : chunks.values()) if (c.loaded) out.addAll(c.entities);
        out.addAll(getPlayers());
        return out;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (SPlayer p : server.players.values()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    /** A chunk stays loaded while a player sees it, it is force-loaded or a plug-in holds a ticket on it. */
    boolean held(SChunk c) {
        if (c.forced || !c.tickets.isEmpty()) return true;
        int vd = server.viewDistance;
        for (SPlayer p : server.players.values()) {
            Location l = p.getLocation();
            if (l.getWorld() == this && Math.abs((l.getBlockX() >> 4) - c.x) <= vd && Math.abs((l.getBlockZ() >> 4) - c.z) <= vd) return true;
        }
        return false;
    }

    /** Like a real server: unloads chunks nobody holds once they have been idle for the unload delay. */
    void unloadIdle(long tick) {
        for (SChunk c : loaded()) {
            if (held(c)) c.lastUsed = tick;
            else if (tick - c.lastUsed >= server.unloadDelay) c.unload(true);
        }
    }

    @Override
    public String toString() { return "CraftWorld{name=" + name + "}"; }
}
