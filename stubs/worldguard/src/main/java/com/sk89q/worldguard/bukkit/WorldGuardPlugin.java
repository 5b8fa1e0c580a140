// Stand-in for the WorldGuard plug-in: regions kept in memory, `rg define <id> <world> <x1> <z1> <x2> <z2>`
// defines a cuboid region over the world's full height (block coordinates).
package com.sk89q.worldguard.bukkit;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

/**
 * Regions come from corner coordinates typed into the command, whereas the real rg define takes
 * the sender's WorldEdit selection.
 */
public class WorldGuardPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        RegionContainer container = new RegionContainer() { };
        WorldGuard.getInstance().setPlatform(() -> container);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 7 || !args[0].equalsIgnoreCase("define")) {
            sender.sendMessage("Usage: /rg define <id> <world> <x1> <z1> <x2> <z2>");
            return true;
        }
        World world = getServer().getWorld(args[2]);
        if (world == null) {
            sender.sendMessage("Unknown world: " + args[2]);
            return true;
        }
        int[] c = new int[4];
        try {
            for (int i = 0; i < 4; i++) c[i] = Integer.parseInt(args[3 + i]);
        } catch (NumberFormatException e) {
            sender.sendMessage("Not a number: " + e.getMessage());
            return true;
        }
        ProtectedCuboidRegion region = new ProtectedCuboidRegion(args[1],
                BlockVector3.at(c[0], world.getMinHeight(), c[1]), BlockVector3.at(c[2], world.getMaxHeight() - 1, c[3]));
        WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world)).addRegion(region);
        sender.sendMessage("A new region has been made named '" + region.getId() + "'.");
        return true;
    }
}
