/*
 * Starts the plugin's knockback handling. It runs callRandomKB first, then picks one
 * version-specific knockback listener by testing the server version string against a series of
 * substrings, and registers that listener against the inherited plugin.
 */
package eu.fenratra.pvp.VersionManager;

import eu.fenratra.pvp.RandomKB;

import org.bukkit.Bukkit;

public class Main extends RandomKB {

	/**
	 * The listener classes differ only by package, one per server internals revision, so exactly
	 * one matching test decides which listener the server uses.
	 */
	public void onEnable() {
		
		callRandomKB();

			// The tests run in the listed order, and each one returns as soon as it matches, so a
			// version string containing several of these substrings gets the earliest one listed.
			// If no test matches, no knockback listener is registered at all.
			if (Bukkit.getVersion().contains("1.8")) {
				Bukkit.getPluginManager().registerEvents(new eu.fenratra.pvp.v1_8_R3.KnockbackEvent(), plugin);
				return;
			}
			
			if (Bukkit.getVersion().contains("1.9")) {
				Bukkit.getPluginManager().registerEvents(new eu.fenratra.pvp.v1_9_R2.KnockbackEvent(), plugin);
				return;
			}
			
			if (Bukkit.getVersion().contains("1.10")) {
				Bukkit.getPluginManager().registerEvents(new eu.fenratra.pvp.v1_10_R1.KnockbackEvent(), plugin);
				return;
			}
			
			if (Bukkit.getVersion().contains("1.11")) {
				Bukkit.getPluginManager().registerEvents(new eu.fenratra.pvp.v1_11_R1.KnockbackEvent(), plugin);
				return;
			}
			
			if (Bukkit.getVersion().contains("1.12")) {
				Bukkit.getPluginManager().registerEvents(new eu.fenratra.pvp.v1_12_R1.KnockbackEvent(), plugin);
				return;
			}
			
			if (Bukkit.getVersion().contains("1.13")) {
				Bukkit.getPluginManager().registerEvents(new eu.fenratra.pvp.v1_13_R2.KnockbackEvent(), plugin);
				return;
			}
			
			if (Bukkit.getVersion().contains("1.14")) {
				Bukkit.getPluginManager().registerEvents(new eu.fenratra.pvp.v1_14_R1.KnockbackEvent(), plugin);
				return;
			}
			
			if (Bukkit.getVersion().contains("1.15")) {
				Bukkit.getPluginManager().registerEvents(new eu.fenratra.pvp.v1_15_R1.KnockbackEvent(), plugin);
				return;
			}

			if (Bukkit.getVersion().contains("1.16")) {
				Bukkit.getPluginManager().registerEvents(new eu.fenratra.pvp.v1_16_R3.KnockbackEvent(), plugin);
				return;
			}
			
			if (Bukkit.getVersion().contains("1.17")) {
				Bukkit.getPluginManager().registerEvents(new eu.fenratra.pvp.v1_17_R1.KnockbackEvent(), plugin);
				return;
			}
			
			if (Bukkit.getVersion().contains("1.18")) {
				Bukkit.getPluginManager().registerEvents(new eu.fenratra.pvp.v1_18_R2.KnockbackEvent(), plugin);
				return;
			}

			if (Bukkit.getVersion().contains("1.19")) {
				Bukkit.getPluginManager().registerEvents(new eu.fenratra.pvp.v1_19_R1.KnockbackEvent(), plugin);
				return;
			}

	}
	
}
