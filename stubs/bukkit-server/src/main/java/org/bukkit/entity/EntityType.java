// Stand-in for the Bukkit API (Spigot 1.20.6 names, as the plug-in uses EntityType.ITEM): entity types.
package org.bukkit.entity;

public enum EntityType {
    ITEM, ARROW, PLAYER, ARMOR_STAND, ITEM_FRAME, GLOW_ITEM_FRAME, PAINTING, MINECART,
    ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, BLAZE, PIGLIN, ZOMBIFIED_PIGLIN, COW, PIG, SHEEP,
    CHICKEN, HORSE, WOLF, CAT, PARROT, BAT, VILLAGER, WANDERING_TRADER, IRON_GOLEM
}
