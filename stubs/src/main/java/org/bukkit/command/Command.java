// Stand-in for the Bukkit API's org.bukkit.command.Command: this project calls none of its members.
package org.bukkit.command;

public abstract class Command {
}
