// Stand-in for the Multiverse-Core plug-in: world aliases, set from the console with `mv modify set alias <alias> <world>`.
package com.onarandombox.MultiverseCore;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import com.onarandombox.MultiverseCore.api.MVWorldManager;
import com.onarandombox.MultiverseCore.utils.WorldManager;

/**
 * Any other mv command only gets the usage line back, where the real plug-in has many subcommands.
 */
public class MultiverseCore extends JavaPlugin {

    private WorldManager worldManager;

    @Override
    public void onEnable() {
        worldManager = new WorldManager(this);
    }

    public MVWorldManager getMVWorldManager() {
        return worldManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 5 || !args[0].equalsIgnoreCase("modify") || !args[1].equalsIgnoreCase("set")
                || !args[2].equalsIgnoreCase("alias")) {
            sender.sendMessage("Usage: /mv modify set alias <alias> <world>");
            return true;
        }
        World world = getServer().getWorld(args[4]);
        if (world == null) {
            sender.sendMessage("That world does not exist: " + args[4]);
            return true;
        }
        worldManager.getMVWorld(world).setAlias(args[3]);
        sender.sendMessage("Property alias was set to " + args[3] + " for world " + world.getName());
        return true;
    }
}
