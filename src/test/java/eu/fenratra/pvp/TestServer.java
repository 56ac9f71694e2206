package eu.fenratra.pvp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityVelocity;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.StandInServer;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.util.Vector;

/**
 * The plugin enabled on the stand-in server of one version, with Steve and Alex joined and Alex standing
 * at the origin; commands run as the console.
 */
class TestServer {

	static final String[] VERSIONS = { "1.8", "1.9", "1.10", "1.11", "1.12", "1.13", "1.14", "1.15", "1.16", "1.17",
			"1.18", "1.19" };

	final StandInServer standIn;
	final CraftPlayer steve;
	final CraftPlayer alex;
	final ConsoleCommandSender console = new ConsoleCommandSender();

	TestServer(String version, Path folder) throws Exception {
		standIn = new StandInServer(version, folder.toFile());
		steve = standIn.join("Steve");
		alex = standIn.join("Alex");
	}

	/**
	 * Runs console command lines and returns the replies to the last one.
	 */
	List<String> run(String... lines) {
		for (String line : lines) {
			console.messages.clear();
			standIn.command(console, line);
		}
		return new ArrayList<>(console.messages);
	}

	/**
	 * Every range fixed: horizontal 0.4, extra horizontal 0.5 and its reduction 0.6, vertical 0.3,
	 * extra vertical 0.1 and its reduction 0.5, vertical limit 1, friction 2.
	 */
	TestServer fixed() {
		run("randomkb sethorkb 0.4 0.4 0.5 0.5 0.6", "randomkb setverkb 0.3 0.3 0.1 0.1 0.5 1", "randomkb setfrictionkb 2 2");
		return this;
	}

	static void place(CraftPlayer player, double x, double y, double z) {
		EntityPlayer handle = player.getHandle();
		handle.locX = x;
		handle.locY = y;
		handle.locZ = z;
	}

	static void velocity(CraftPlayer player, double x, double y, double z) {
		EntityPlayer handle = player.getHandle();
		handle.motX = x;
		handle.motY = y;
		handle.motZ = z;
	}

	/**
	 * The attacker hits the victim; returns the velocity packets the victim received.
	 */
	List<PacketPlayOutEntityVelocity> hit(CraftPlayer attacker, CraftPlayer victim) {
		victim.getHandle().playerConnection.received.clear();
		standIn.hit(attacker, victim, false);
		return new ArrayList<>(victim.getHandle().playerConnection.received);
	}

	/**
	 * Steve hits Alex, who receives exactly one velocity packet: the one returned.
	 */
	PacketPlayOutEntityVelocity hit() {
		List<PacketPlayOutEntityVelocity> packets = hit(steve, alex);
		assertEquals(1, packets.size(), "velocity packets to the victim");
		return packets.get(0);
	}

	static void assertVelocity(double x, double y, double z, PacketPlayOutEntityVelocity packet) {
		assertEquals(x, packet.x, 1e-9, "x");
		assertEquals(y, packet.y, 1e-9, "y");
		assertEquals(z, packet.z, 1e-9, "z");
	}

	static void assertVelocity(double x, double y, double z, Vector velocity) {
		assertEquals(x, velocity.getX(), 1e-9, "x");
		assertEquals(y, velocity.getY(), 1e-9, "y");
		assertEquals(z, velocity.getZ(), 1e-9, "z");
	}
}
