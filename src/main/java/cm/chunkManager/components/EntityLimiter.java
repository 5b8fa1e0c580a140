/*
 * Removes surplus entities from a chunk so that items, monsters, passive mobs and the chunk total
 * stay within their configured limits. enforceLimit throttles each chunk with a cooldown.
 * cullEntities then sorts the unprotected entities into categories, trims each category from the
 * end of its list and, if the total is still too high, trims across all of them. isProtected
 * decides which entities are never counted or removed, using fixed rules plus the sets filled by
 * configure. On Folia the cull runs on the chunk's region thread, and running totals feed
 * getStats.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class EntityLimiter {
    private final JavaPlugin plugin;
    private final int totalLimit;
    private final int hostileLimit;
    private final int passiveLimit;
    private final int itemLimit;
    /**
     * Maps a chunk key to the time in milliseconds of its last accepted check.
     */
    private final Map<Long, Long> cooldownMap;
    private final Set<EntityType> protectedTypes = EnumSet.noneOf(EntityType.class);
    private final Set<Material> protectedItems = EnumSet.noneOf(Material.class);
    /**
     * Default until configure runs, which never sets it below 500 ms.
     */
    private long cooldownMs = 5000L;
    private volatile boolean enabled;

    private final AtomicLong totalCulled = new AtomicLong(0);
    private final AtomicLong chunksChecked = new AtomicLong(0);

    public EntityLimiter(JavaPlugin plugin, int totalLimit, int hostileLimit, int passiveLimit, int itemLimit) {
        this.plugin = plugin;
        this.totalLimit = totalLimit;
        this.hostileLimit = hostileLimit;
        this.passiveLimit = passiveLimit;
        this.itemLimit = itemLimit;
        this.cooldownMap = new ConcurrentHashMap<>();
        this.enabled = true;
    }

    public void configure(long cooldownMs, List<String> protectedEntityTypes, List<String> protectedItemTypes) {
        // Both protected sets are rebuilt from scratch on each call.
        this.cooldownMs = Math.max(500L, cooldownMs);
        protectedTypes.clear();
        protectedItems.clear();

        for (String name : protectedEntityTypes) {
            try {
                // Names match enum constants case-insensitively, so "zombie" becomes ZOMBIE;
                // unknown names are logged and skipped.
                protectedTypes.add(EntityType.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Unknown entity type in entity-limiter.protected-types: " + name);
            }
        }

        for (String name : protectedItemTypes) {
            // matchMaterial resolves the name leniently; null means unknown and is only logged.
            Material material = Material.matchMaterial(name);
            if (material != null) {
                protectedItems.add(material);
            } else {
                plugin.getLogger().warning("Unknown material in entity-limiter.protected-items: " + name);
            }
        }
    }

    public int enforceLimit(Chunk chunk) {
        if (!enabled) return 0;

        long key = chunkKey(chunk);
        long now = System.currentTimeMillis();
        Long lastRun = cooldownMap.get(key);
        // With the default 5000 ms, a chunk checked at t=1000 is skipped at t=4000 and checked
        // again from t=6000 on.
        if (lastRun != null && now - lastRun < cooldownMs) return 0;
        cooldownMap.put(key, now);

        // Cleanup old cooldown entries
        if (cooldownMap.size() > 8192) {
            // Pruning only starts past 8192 entries and drops those older than the cooldown, which
            // could no longer block a check anyway.
            cooldownMap.values().removeIf(t -> now - t > cooldownMs);
        }

        chunksChecked.incrementAndGet();

        // Folia thread safety: schedule on the chunk's region thread
        if (Scheduler.isFolia()) {
            // Any location inside the chunk selects its region; the chunk's lowest corner is used.
            Location loc = new Location(chunk.getWorld(), (chunk.getX() << 4), 64, (chunk.getZ() << 4));
            Scheduler.runAt(plugin, loc, () -> {
                try { cullEntities(chunk); } catch (Exception ignored) {}
            });
            // The count isn't known until the region task runs, so on Folia this always returns 0;
            // those culls still add to totalCulled.
            return 0;
        } else {
            return cullEntities(chunk);
        }
    }

    private int cullEntities(Chunk chunk) {
        Entity[] entities;
        try {
            // If the entities can't be read, the call counts as nothing culled.
            entities = chunk.getEntities();
        } catch (Exception e) {
            return 0;
        }

        List<Item> items = new ArrayList<>();
        List<Entity> passives = new ArrayList<>();
        List<Entity> hostiles = new ArrayList<>();
        List<Entity> others = new ArrayList<>();
        int total = 0;

        for (Entity entity : entities) {
            if (isProtected(entity)) continue;
            // total counts only unprotected entities, so protected ones never push a chunk over
            // its limits.
            total++;
            // The checks run in order, so each entity lands in exactly one list; anything that is
            // not an item, monster, animal or ambient goes to others, which has no limit of its
            // own.
            if (entity instanceof Item item) {
                items.add(item);
            } else if (entity instanceof Monster) {
                hostiles.add(entity);
            } else if (entity instanceof Animals || entity instanceof Ambient) {
                passives.add(entity);
            } else {
                others.add(entity);
            }
        }

        int culled = 0;

        // Per-category limits
        culled += cullList(items, items.size() - itemLimit);
        culled += cullList(passives, passives.size() - passiveLimit);
        culled += cullList(hostiles, hostiles.size() - hostileLimit);

        // Total limit
        int remaining = total - culled;
        // Example: with totalLimit 40, itemLimit 20, and 30 items, 10 passives, 15 hostiles and 5
        // others (passives and hostiles within their limits), total is 60. Trimming items removes
        // 10 and leaves 50, so the excess is 10.
        if (remaining > totalLimit) {
            int excess = remaining - totalLimit;
            // others come first and hostiles last, and cullList works from the end, so this pass
            // removes hostiles first, then passives, items and others last; in the example above
            // all 10 removed are hostiles.
            List<Entity> all = new ArrayList<>(others);
            all.addAll(items.stream().filter(e -> !e.isDead()).toList());
            all.addAll(passives.stream().filter(e -> !e.isDead()).toList());
            all.addAll(hostiles.stream().filter(e -> !e.isDead()).toList());
            culled += cullList(all, excess);
        }

        totalCulled.addAndGet(culled);
        return culled;
    }

    private int cullList(List<? extends Entity> entities, int count) {
        if (count <= 0) return 0;
        int removed = 0;
        // Walks from the end of the list and skips dead entities, so ones already removed don't
        // count; it removes fewer than count when too few qualify.
        for (int i = entities.size() - 1; i >= 0 && removed < count; i--) {
            Entity entity = entities.get(i);
            if (entity.isDead()) continue;
            if (!isProtected(entity)) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    private boolean isProtected(Entity entity) {
        // Players, named entities, tamed animals, villagers and traders, leashed mobs, and mobs
        // not set to despawn when far away are never culled.
        if (entity instanceof Player) return true;
        if (entity.getCustomName() != null) return true;
        if (entity instanceof Tameable tameable && tameable.isTamed()) return true;
        if (entity instanceof AbstractVillager) return true;
        if (entity instanceof LivingEntity living && (living.isLeashed() || !living.getRemoveWhenFarAway())) return true;
        // Persistence protects an entity only when it is neither an item nor living.
        if (entity.isPersistent() && !(entity instanceof Item) && !(entity instanceof LivingEntity)) return true;
        if (protectedTypes.contains(entity.getType())) return true;
        if (entity instanceof Item item && protectedItems.contains(item.getItemStack().getType())) return true;

        // Armor stands with items
        if (entity instanceof ArmorStand stand) {
            EntityEquipment eq = stand.getEquipment();
            if (eq != null) {
                for (ItemStack item : eq.getArmorContents()) {
                    if (item != null && !item.getType().isAir()) return true;
                }
                if (eq.getItemInMainHand().getType() != Material.AIR) return true;
                if (eq.getItemInOffHand().getType() != Material.AIR) return true;
            }
        }
        return false;
    }

    private long chunkKey(Chunk chunk) {
        // XORs the world name's hash shifted left 40, x shifted left 20 and z; for x=2 and z=3 the
        // low bits are 2097152 ^ 3 = 2097155.
        return ((long) chunk.getWorld().getName().hashCode() << 40) ^
                ((long) chunk.getX() << 20) ^
                chunk.getZ();
    }

    public Map<String, Object> getStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalCulled", totalCulled.get());
        stats.put("chunksChecked", chunksChecked.get());
        stats.put("enabled", enabled);
        stats.put("cooldownEntries", cooldownMap.size());
        return stats;
    }

    /**
     * enabled is volatile, so enforceLimit calls on other threads see the change.
     */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
}
