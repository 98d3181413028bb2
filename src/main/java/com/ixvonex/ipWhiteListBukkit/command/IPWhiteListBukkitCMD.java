/*
 * Handles the plugin's command. A sender lacking both permission nodes gets the configured
 * no-permission text, any argument gets the invalid-format text, and only an argument-free call
 * from a permitted sender reaches IPWhiteListBukkit.runCommand.
 */
package com.ixvonex.ipWhiteListBukkit.command;

import com.ixvonex.ipWhiteListBukkit.IPWhiteListBukkit;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class IPWhiteListBukkitCMD implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("ipWhiteListBukkit.command") && !sender.hasPermission("ipWhiteListBukkit.*")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', IPWhiteListBukkit.getConfiguration().getString("command.noPermission")));
            // Every branch returns true, so Bukkit never adds its usage text to the plugin's own
            // messages.
            return true;
        }
        if (args.length != 0) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', IPWhiteListBukkit.getConfiguration().getString("command.invalidFormat")));
            return true;
        }
        IPWhiteListBukkit.runCommand(sender);
        return true;
    }
}
