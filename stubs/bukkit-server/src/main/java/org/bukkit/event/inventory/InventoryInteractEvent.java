// Stand-in for the Bukkit API (Spigot 1.20.4): a player acts in an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private boolean cancelled;

    public InventoryInteractEvent(InventoryView transaction) { super(transaction); }

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean toCancel) { cancelled = toCancel; }
}
