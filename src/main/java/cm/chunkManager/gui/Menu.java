/*
 * Base for every chest menu: each instance owns one Inventory and two slot-to-Runnable maps, one
 * for left clicks and one for right clicks. The open method creates the inventory lazily. Both
 * open and refresh clear the maps and the items before calling the subclass's build, so each build
 * starts empty. handleClick looks up the slot and hands the Runnable to Scheduler.runEntity for
 * the menu's player.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public abstract class Menu implements InventoryHolder {

    protected final ChunkManager plugin;
    protected final Player player;
    protected final GuiManager guiManager;
    protected Inventory inv;
    protected final Map<Integer, Runnable> actions;

    //Sistema de acciones especiales por clic derecho
    protected final Map<Integer, Runnable> rightActions;

    public Menu(ChunkManager plugin, Player player, GuiManager guiManager) {
        this.plugin = plugin;
        this.player = player;
        this.guiManager = guiManager;
        this.actions = new ConcurrentHashMap<>();
        this.rightActions = new ConcurrentHashMap<>();
    }

    public abstract void build();
    public abstract String getTitle();
    public abstract int getSize();
    public boolean isLive() { return false; }

    protected String msg(String key) {
        return plugin.getLanguageManager().getMessage(key);
    }

    protected String msg(String key, Map<String, String> placeholders) {
        return plugin.getLanguageManager().getMessage(key, placeholders);
    }

    protected void create() {
        // Passing this as the holder lets code that has only the Inventory reach the Menu through
        // getHolder.
        this.inv = Bukkit.createInventory(this, getSize(), getTitle());
    }

    protected void setItem(int slot, ItemStack item, Runnable action) {
        // Before create has run, or for slots outside 0 to size minus one, the call is silently
        // ignored. A null action removes any earlier mapping, so a reused slot becomes inert
        // instead of keeping an old callback.
        if (inv != null && slot >= 0 && slot < getSize()) {
            inv.setItem(slot, item);
            if (action != null) {
                actions.put(slot, action);
            } else {
                actions.remove(slot);
            }
        }
    }

    protected void setItem(int slot, ItemStack item, Runnable leftAction, Runnable rightAction) {
        setItem(slot, item, leftAction);
        if (rightAction != null) {
            rightActions.put(slot, rightAction);
        } else {
            rightActions.remove(slot);
        }
    }

    public void open() {
        // The inventory is created only on the first open; later opens reuse it.
        if (inv == null) {
            create();
        }
        actions.clear();
        rightActions.clear();
        inv.clear();
        build();
        player.openInventory(inv);
    }

    public void refresh() {
        // Rebuilds in place without calling openInventory, so a player already viewing the
        // inventory sees the new items. Nothing happens before the first open or once the player
        // is offline.
        if (inv != null && player.isOnline()) {
            actions.clear();
            rightActions.clear();
            inv.clear();
            build();
        }
    }

    public void handleClick(int slot) {
        handleClick(slot, false);
    }

    public void handleClick(int slot, boolean rightClick) {

        // A right click runs only the right action when one exists and otherwise falls back to the
        // left action; a left click never runs a right action.
        if (rightClick) {
            Runnable action = rightActions.get(slot);
            if (action != null) {
                Scheduler.runEntity(plugin, player, action);
                return;
            }
        }

        // Si no hay acción derecha, ejecutar acción normal
        Runnable action = actions.get(slot);
        if (action != null) {
            Scheduler.runEntity(plugin, player, action);
        }
    }

    @Override
    public Inventory getInventory() {
        // Null until open has created the inventory.
        return inv;
    }
}
