// Stand-in for the Minecraft server that loads the plugin: one short start that does the server's part.
// Its argument is the Minecraft version (1.8 to 1.19). It enables plugin.yml's main class with a data
// folder under run/plugins, lets two players, Steve and Alex, join, and reads console lines until input
// ends, when both leave:
//   randomkb <subcommand> ...   runs the command as the console, which has every permission
//   /randomkb <subcommand> ...  runs it as Alex, who lacks the permission
//   hit [key=value ...]         one player hits the other; keys and their defaults:
//     attacker=Steve (the other player is hit), offset=1,0,0 (the attacker's offset from the victim),
//     yaw=0 and sprint=false and kb=0 (the attacker's yaw, sprinting and knockback level),
//     air=false, blocking=false, ticks=0, resistance=0 (the victim airborne, blocking, its no-damage
//     ticks and knockback resistance), victimvel=0,0,0 and attackervel=0,0,0 (velocities before the hit)
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityVelocity;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDamageEvent.DamageModifier;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

	private static final String[][] CRAFTBUKKIT_PACKAGES = { { "1.8", "v1_8_R3" }, { "1.9", "v1_9_R2" },
			{ "1.10", "v1_10_R1" }, { "1.11", "v1_11_R1" }, { "1.12", "v1_12_R1" }, { "1.13", "v1_13_R2" },
			{ "1.14", "v1_14_R1" }, { "1.15", "v1_15_R1" }, { "1.16", "v1_16_R3" }, { "1.17", "v1_17_R1" },
			{ "1.18", "v1_18_R2" }, { "1.19", "v1_19_R1" } };

	public final Server server;
	public final JavaPlugin plugin;
	private final String minecraftVersion;
	private final String commandName;
	private final String usage;

	/**
	 * Loads plugin.yml, creates its main class by name, hands it its data folder in pluginsFolder and
	 * enables it.
	 */
	@SuppressWarnings("unchecked")
	public StandInServer(String minecraftVersion, File pluginsFolder) throws IOException, ReflectiveOperationException {
		this.minecraftVersion = minecraftVersion;
		server = new Server(minecraftVersion);
		Bukkit.setServer(server);
		Map<String, Object> description;
		try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.get("commands");
		commandName = commands.keySet().iterator().next();
		usage = String.valueOf(commands.get(commandName).get("usage")).replace("<command>", commandName);
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.setDataFolder(new File(pluginsFolder, (String) description.get("name")));
		plugin.onEnable();
	}

	public CraftPlayer join(String name) throws ReflectiveOperationException {
		String craftPackage = null;
		for (String[] version : CRAFTBUKKIT_PACKAGES) {
			if (version[0].equals(minecraftVersion)) {
				craftPackage = version[1];
			}
		}
		if (craftPackage == null) {
			throw new IllegalStateException("No stand-in players for Minecraft " + minecraftVersion);
		}
		CraftPlayer player = (CraftPlayer) Class.forName("org.bukkit.craftbukkit." + craftPackage + ".entity.CraftPlayer")
				.getConstructor(String.class).newInstance(name);
		server.getPluginManager().callEvent(new PlayerJoinEvent(player));
		return player;
	}

	public void quit(CraftPlayer player) {
		server.getPluginManager().callEvent(new PlayerQuitEvent(player));
	}

	/**
	 * Runs a command line (without its slash) for the sender; where onCommand returns false, the sender
	 * is sent plugin.yml's usage.
	 */
	public void command(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		if (!words[0].equalsIgnoreCase(commandName)) {
			sender.sendMessage("Unknown command.");
		} else if (!plugin.onCommand(sender, new Command(commandName), words[0],
				Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(usage);
		}
	}

	/**
	 * The attacker hits the victim as the server does: the victim's last damage cause is set and
	 * EntityDamageByEntityEvent fired; unless it is cancelled, the server adds its own knockback (0.4
	 * away from the attacker and 0.4 up), sets the velocity-changed flag and fires PlayerVelocityEvent
	 * with the victim's velocity from before the hit. Unless that is cancelled, the server sends the
	 * victim its knockback and puts its server-side velocity back to the event's. Returns whether the
	 * velocity event was cancelled.
	 */
	public boolean hit(CraftPlayer attacker, CraftPlayer victim, boolean blocking) {
		EntityPlayer handle = victim.getHandle();
		Map<DamageModifier, Double> modifiers = new EnumMap<>(DamageModifier.class);
		modifiers.put(DamageModifier.BASE, 1.0);
		modifiers.put(DamageModifier.BLOCKING, blocking ? -0.5 : 0.0);
		EntityDamageByEntityEvent damage = new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK, modifiers);
		victim.setLastDamageCause(damage);
		PlayerVelocityEvent velocity = new PlayerVelocityEvent(victim, victim.getVelocity());
		server.getPluginManager().callEvent(damage);
		if (damage.isCancelled()) {
			return false;
		}
		double dX = handle.locX - attacker.getHandle().locX;
		double dZ = handle.locZ - attacker.getHandle().locZ;
		double distance = Math.sqrt(dX * dX + dZ * dZ);
		if (distance > 0) {
			handle.motX += dX / distance * 0.4;
			handle.motZ += dZ / distance * 0.4;
		}
		handle.motY += 0.4;
		handle.setVelocityChanged(true);
		server.getPluginManager().callEvent(velocity);
		if (!velocity.isCancelled()) {
			handle.playerConnection.sendPacket(new PacketPlayOutEntityVelocity(handle));
			handle.setVelocityChanged(false);
			handle.motX = velocity.getVelocity().getX();
			handle.motY = velocity.getVelocity().getY();
			handle.motZ = velocity.getVelocity().getZ();
		}
		return velocity.isCancelled();
	}

	public static void main(String[] args) throws Exception {
		StandInServer standIn = new StandInServer(args.length > 0 ? args[0] : "1.19", new File("run/plugins"));
		System.out.println("Server: " + Bukkit.getVersion() + "; listeners: " + standIn.server.getPluginManager().getListeners().stream()
				.map(listener -> listener.getClass().getName()).collect(Collectors.toList())
				+ "; config: " + new File(standIn.plugin.getDataFolder(), "config.yml").isFile());
		CraftPlayer steve = standIn.join("Steve");
		CraftPlayer alex = standIn.join("Alex");
		ConsoleCommandSender console = new ConsoleCommandSender();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.startsWith("/")) {
				standIn.command(alex, line.substring(1));
				print("Alex", alex.messages);
			} else if (line.startsWith("hit")) {
				standIn.hitLine(line, steve, alex);
			} else if (!line.isEmpty()) {
				standIn.command(console, line);
				print("Console", console.messages);
			}
		}
		standIn.quit(steve);
		standIn.quit(alex);
	}

	private static void print(String to, List<String> messages) {
		System.out.println(messages.isEmpty() ? "(no reply to " + to + ")" : to + " <- " + String.join("\n", messages));
		messages.clear();
	}

	private void hitLine(String line, CraftPlayer steve, CraftPlayer alex) {
		Map<String, String> keys = new HashMap<>();
		for (String word : line.substring(3).trim().split("\\s+")) {
			if (word.contains("=")) {
				keys.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
			}
		}
		CraftPlayer attacker = keys.getOrDefault("attacker", "Steve").equalsIgnoreCase("Alex") ? alex : steve;
		CraftPlayer victim = attacker == steve ? alex : steve;
		double[] offset = vector(keys.getOrDefault("offset", "1,0,0"));
		double[] victimVelocity = vector(keys.getOrDefault("victimvel", "0,0,0"));
		double[] attackerVelocity = vector(keys.getOrDefault("attackervel", "0,0,0"));
		EntityPlayer a = attacker.getHandle();
		EntityPlayer v = victim.getHandle();
		v.locX = v.locY = v.locZ = 0;
		a.locX = offset[0];
		a.locY = offset[1];
		a.locZ = offset[2];
		a.yaw = Float.parseFloat(keys.getOrDefault("yaw", "0"));
		a.setSprinting(Boolean.parseBoolean(keys.get("sprint")));
		attacker.getItemInHand().addUnsafeEnchantment(Enchantment.KNOCKBACK, Integer.parseInt(keys.getOrDefault("kb", "0")));
		v.onGround = !Boolean.parseBoolean(keys.get("air"));
		v.noDamageTicks = Integer.parseInt(keys.getOrDefault("ticks", "0"));
		victim.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE).setBaseValue(Double.parseDouble(keys.getOrDefault("resistance", "0")));
		v.motX = victimVelocity[0];
		v.motY = victimVelocity[1];
		v.motZ = victimVelocity[2];
		a.motX = attackerVelocity[0];
		a.motY = attackerVelocity[1];
		a.motZ = attackerVelocity[2];
		v.playerConnection.received.clear();
		boolean cancelled = hit(attacker, victim, Boolean.parseBoolean(keys.get("blocking")));
		System.out.println(attacker.getName() + " hits " + victim.getName() + "; packets to " + victim.getName() + ": "
				+ v.playerConnection.received + "; velocity now: " + attacker.getName() + " " + attacker.getVelocity() + ", "
				+ victim.getName() + " " + victim.getVelocity() + "; server's velocity event cancelled: " + cancelled);
	}

	private static double[] vector(String text) {
		return Arrays.stream(text.split(",")).mapToDouble(Double::parseDouble).toArray();
	}
}
