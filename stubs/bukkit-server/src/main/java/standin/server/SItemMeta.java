// Stand-in server: item meta kept in plain fields.
package standin.server;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

public class SItemMeta implements ItemMeta {
    private String name;
    private List<String> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public boolean hasDisplayName() { return name != null && !name.isEmpty(); }
    public String getDisplayName() { return name == null ? "" : name; }
    public void setDisplayName(String name) { this.name = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
    public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }

    @Override
    public SItemMeta clone() {
        SItemMeta m = new SItemMeta();
        m.name = name;
        m.setLore(lore);
        m.flags = EnumSet.copyOf(flags);
        return m;
    }

    @Override
    public String toString() { return "meta{name=" + name + ", lore=" + lore + "}"; }
}
