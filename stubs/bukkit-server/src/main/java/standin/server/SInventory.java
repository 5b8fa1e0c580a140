// Stand-in server: an inventory and the window (view) a player has open on it.
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class SInventory implements Inventory {
    final ItemStack[] items;
    final InventoryHolder holder;
    final String title;

    SInventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    public int getSize() { return items.length; }
    public ItemStack getItem(int index) { return items[index]; }
    public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType().isAir() ? null : item.clone(); }
    public ItemStack[] getContents() { return items.clone(); }
    public void clear() { java.util.Arrays.fill(items, null); }
    public InventoryHolder getHolder() { return holder; }

    static class View extends InventoryView {
        final Inventory top, bottom;
        final HumanEntity player;
        final String title;

        View(Inventory top, Inventory bottom, HumanEntity player, String title) {
            this.top = top;
            this.bottom = bottom;
            this.player = player;
            this.title = title;
        }

        public Inventory getTopInventory() { return top; }
        public Inventory getBottomInventory() { return bottom; }
        public HumanEntity getPlayer() { return player; }
        public String getTitle() { return title; }
    }
}
