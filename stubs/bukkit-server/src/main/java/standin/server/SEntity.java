// Stand-in server: entities, one small class per kind so instanceof checks answer as on a real server.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/**
 * Only the listed types get a subclass with their kind's interfaces. Every other type becomes a
 * plain SEntity that is no LivingEntity, including living mobs such as slimes or ghasts, unlike on
 * a real server where every mob is one.
 */
public class SEntity implements org.bukkit.entity.Entity {
    final StandinServer server;
    final EntityType type;
    final UUID id = UUID.randomUUID();
    Location location;
    volatile boolean dead;
    String customName;
    boolean persistent = true;
    private Regions.Entities scheduler;

    SEntity(StandinServer server, EntityType type, Location location) {
        this.server = server;
        this.type = type;
        this.location = location;
    }

    /** Creates an entity of the given type with the interfaces a real server gives it. */
    static SEntity create(StandinServer s, EntityType t, Location l) {
        return switch (t) {
            case ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, BLAZE, PIGLIN, ZOMBIFIED_PIGLIN -> new Mob(s, t, l);
            case COW, PIG, SHEEP, CHICKEN, HORSE -> new Animal(s, t, l);
            case WOLF, CAT, PARROT -> new Pet(s, t, l);
            case BAT -> new Bat(s, t, l);
            case VILLAGER -> new Npc(s, t, l);
            case WANDERING_TRADER -> new Trader(s, t, l);
            case IRON_GOLEM -> new Golem(s, t, l);
            case ARMOR_STAND -> new Stand(s, t, l);
            case ITEM -> new Drop(s, t, l, new ItemStack(Material.DIAMOND));
            case PLAYER -> throw new IllegalArgumentException("players join, they are not summoned");
            default -> new SEntity(s, t, l);
        };
    }

    SChunk chunk() { return ((SWorld) location.getWorld()).chunk(location.getBlockX() >> 4, location.getBlockZ() >> 4); }

    public EntityType getType() { return type; }
    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Chunk getChunk() { return location.getChunk(); }
    public boolean isDead() { return dead; }
    public boolean isValid() { return !dead && chunk() != null && chunk().loaded; }
    public boolean isPersistent() { return persistent; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }

    /** Paper API: the entity's own scheduler; its tasks follow the entity from region to region. */
    public synchronized EntityScheduler getScheduler() {
        if (scheduler == null) scheduler = server.regions.new Entities(this);
        return scheduler;
    }
    public Server getServer() { return server; }
    public boolean isOp() { return false; }
    public void setOp(boolean value) {}
    public boolean hasPermission(String name) { return false; }
    public void sendMessage(String message) {}
    public void sendMessage(String... messages) {}

    public String getName() {
        if (customName != null) return customName;
        String n = type.name().toLowerCase().replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    /**
     * Moves even a dead entity or one carrying passengers and returns true, where a real server
     * refuses such a teleport and returns false.
     */
    public boolean teleport(Location to) {
        SChunk c = chunk();
        if (c != null) c.entities.remove(this);
        location = to.clone();
        ((SWorld) to.getWorld()).getChunkAt(to.getBlockX() >> 4, to.getBlockZ() >> 4).entities.add(this);
        return true;
    }

    public void remove() {
        if (!server.isPrimaryThread()) throw new IllegalStateException("Asynchronous entity remove!");
        dead = true;
        SChunk c = chunk();
        if (c != null) c.entities.remove(this);
    }

    @Override
    public String toString() { return "Craft" + getName().replace(" ", "") + "{" + type + "}"; }

    /** Living entities: equipment, despawn flag, leash. */
    static class Living extends SEntity implements LivingEntity, EntityEquipment {
        ItemStack main = new ItemStack(Material.AIR), off = new ItemStack(Material.AIR);
        ItemStack[] armor = {new ItemStack(Material.AIR), new ItemStack(Material.AIR), new ItemStack(Material.AIR), new ItemStack(Material.AIR)};
        boolean removeWhenFarAway;

        Living(StandinServer s, EntityType t, Location l) {
            super(s, t, l);
            removeWhenFarAway = t != EntityType.PLAYER && t != EntityType.ARMOR_STAND; // as CraftBukkit: any mob not made persistent
        }

        public EntityEquipment getEquipment() { return this; }
        public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }
        public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }
        /**
         * Always false, so no entity here is ever leashed, whereas a real server reports whether a
         * lead is attached.
         */
        public boolean isLeashed() { return false; }
        public ItemStack getItemInMainHand() { return main; }
        public void setItemInMainHand(ItemStack item) { main = item == null ? new ItemStack(Material.AIR) : item; }
        public ItemStack getItemInOffHand() { return off; }
        public ItemStack[] getArmorContents() { return armor.clone(); }
        public void setArmorContents(ItemStack[] items) { armor = items.clone(); }
    }

    static class Mob extends Living implements Monster {
        Mob(StandinServer s, EntityType t, Location l) { super(s, t, l); }
    }

    static class Animal extends Living implements Animals {
        Animal(StandinServer s, EntityType t, Location l) { super(s, t, l); }
    }

    static class Pet extends Animal implements Tameable {
        boolean tamed;

        Pet(StandinServer s, EntityType t, Location l) { super(s, t, l); }

        public boolean isTamed() { return tamed; }
        public void setTamed(boolean tame) { tamed = tame; }
    }

    static class Bat extends Living implements Ambient {
        Bat(StandinServer s, EntityType t, Location l) { super(s, t, l); }
    }

    static class Trader extends Living implements AbstractVillager {
        Trader(StandinServer s, EntityType t, Location l) { super(s, t, l); }
    }

    static class Npc extends Trader implements Villager {
        Npc(StandinServer s, EntityType t, Location l) { super(s, t, l); }
    }

    static class Golem extends Living implements IronGolem {
        Golem(StandinServer s, EntityType t, Location l) { super(s, t, l); }
    }

    static class Stand extends Living implements ArmorStand {
        Stand(StandinServer s, EntityType t, Location l) { super(s, t, l); }
    }

    static class Drop extends SEntity implements Item {
        final ItemStack stack;

        Drop(StandinServer s, EntityType t, Location l, ItemStack stack) {
            super(s, t, l);
            this.stack = stack;
        }

        public ItemStack getItemStack() { return stack; }
    }
}
