// Stand-in for the Bukkit API (Spigot 1.20.4): a click in an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
    private final ClickType click;
    private final int whichSlot, rawSlot;

    /**
     * The slot type and action arguments are dropped, so unlike Bukkit the event keeps neither.
     */
    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = slot;
        this.whichSlot = view.convertSlot(slot);
        this.click = click;
    }

    public boolean isRightClick() { return click.isRightClick(); }
    public int getSlot() { return whichSlot; }
    public int getRawSlot() { return rawSlot; }
}
