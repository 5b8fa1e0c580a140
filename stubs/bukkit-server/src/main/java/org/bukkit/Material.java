// Stand-in for the Bukkit API (Spigot 1.20.4): the materials the plug-in, its GUI and the stand-in world use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, BEDROCK, NETHERRACK, END_STONE, FARMLAND,
    ICE, OBSIDIAN, MAGMA_BLOCK, GOLD_BLOCK, IRON_BLOCK, REDSTONE_BLOCK, REDSTONE_LAMP, REDSTONE_TORCH, LEVER, COMPARATOR,
    CHEST, TRAPPED_CHEST, BARREL, FURNACE, BLAST_FURNACE, SMOKER, HOPPER, DROPPER, DISPENSER, SPAWNER, BEACON,
    ENCHANTING_TABLE, BREWING_STAND, SHULKER_BOX, ENDER_CHEST, OAK_SIGN, PLAYER_HEAD,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    AMETHYST_SHARD, ARROW, BARRIER, BOOK, CLOCK, COMPASS, DIAMOND, DIAMOND_PICKAXE, GOLDEN_PICKAXE, ENDER_EYE, ENDER_PEARL,
    EXPERIENCE_BOTTLE, FILLED_MAP, MAP, GLOBE_BANNER_PATTERN, GOLD_INGOT, GRAY_DYE, MINECART, PAPER,
    REDSTONE, SHIELD, SPYGLASS, NETHER_STAR, ANVIL;

    /**
     * Only AIR counts here; Bukkit's isAir is also true for CAVE_AIR and VOID_AIR, which this enum
     * lacks.
     */
    public boolean isAir() { return this == AIR; }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Material matchMaterial(String name) {
        String filtered = name.startsWith("minecraft:") ? name.substring(10) : name;
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(filtered);
    }
}
