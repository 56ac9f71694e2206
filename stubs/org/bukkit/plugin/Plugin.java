// Stand-in for the Bukkit API's Plugin: a plugin the server has loaded.
package org.bukkit.plugin;

public interface Plugin {
}
