// Stand-in for the Bukkit API's Server: the server's version text and its plugin manager.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public class Server {

	private final String version;
	private final PluginManager pluginManager = new PluginManager();

	/**
	 * The version text names the Minecraft version as a real server's does, for example
	 * "StandIn (MC: 1.19)".
	 */
	public Server(String minecraftVersion) {
		this.version = "StandIn (MC: " + minecraftVersion + ")";
	}

	public String getVersion() {
		return version;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}
}
