// Stand-in server: a connected player (a client's view of the world is recorded for the console's "look").
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class SPlayer extends SEntity.Living implements Player {
    final String name;
    final UUID uuid;
    boolean op, online = true;
    /**
     * Starts at a fixed 20 rather than a latency measured from the connection.
     */
    int ping = 20;
    /** Permissions given to this player directly (like a permissions plug-in would). */
    public final Map<String, Boolean> permissions = new HashMap<>();
    /** Joined from a Bedrock client (through Geyser), as the Floodgate stand-in sees it. */
    public boolean bedrock;
    final SInventory own = new SInventory(this, 36, "Inventory"), crafting = new SInventory(this, 5, "Crafting");
    InventoryView view = new SInventory.View(crafting, own, this, "Crafting");
    ItemStack cursor;
    final List<String> particles = new ArrayList<>(), sounds = new ArrayList<>();
    volatile double[] walkTarget; // x, z while walking
    String viewKey; // world and chunk whose surroundings were last loaded

    SPlayer(StandinServer server, String name, Location at) {
        super(server, EntityType.PLAYER, at);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public boolean isOnline() { return online; }
    public Player getPlayer() { return online ? this : null; }
    public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }
    public int getPing() { return ping; }
    public void sendMessage(String message) { server.receive(name, message); }
    public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }

    public boolean hasPermission(String perm) {
        Boolean set = permissions.get(perm);
        return set != null ? set : server.plugins.permissionDefault(perm, op);
    }

    public boolean teleport(Location to) { return teleport(to, TeleportCause.PLUGIN); }

    boolean teleport(Location to, TeleportCause cause) {
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled() || e.getTo() == null) return false;
        moveTo(e.getTo());
        return true;
    }

    void moveTo(Location to) {
        location = to.clone();
        server.loadView(this);
    }

    /**
     * Keeps only the particle and any dust colour, ignoring location, count, offsets and speed.
     */
    public <T> void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz, double extra, T data) {
        String d = data instanceof Particle.DustOptions o
                ? " " + o.getColor().getRed() + "," + o.getColor().getGreen() + "," + o.getColor().getBlue() : "";
        synchronized (particles) {
            particles.add(particle + d);
        }
    }

    public void playSound(Location loc, Sound sound, float volume, float pitch) {
        synchronized (sounds) {
            sounds.add(sound.name());
        }
    }

    public Inventory getInventory() { return own; }
    public InventoryView getOpenInventory() { return view; }

    /**
     * Fires no InventoryOpenEvent, so unlike a real server no listener can cancel the opening.
     */
    public InventoryView openInventory(Inventory inventory) {
        if (view.getTopInventory() != crafting) closeInventory();
        String title = inventory instanceof SInventory s ? s.title : "Chest";
        view = new SInventory.View(inventory, own, this, title);
        return view;
    }

    public void closeInventory() {
        if (view.getTopInventory() == crafting) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view = new SInventory.View(crafting, own, this, "Crafting");
        // The cursor item is thrown away, whereas a real server returns it to the inventory or
        // drops it.
        cursor = null;
    }

    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent component) {
                sendMessage(position, new BaseComponent[] {component});
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toLegacyText(components);
                server.receive(name, position == ChatMessageType.ACTION_BAR ? "[action bar] " + text : text);
            }
        };
    }

    @Override
    public String toString() { return "CraftPlayer{name=" + name + "}"; }
}
