package eu.fenratra.pvp;

import static eu.fenratra.pvp.TestServer.assertVelocity;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomKBTest {

	@TempDir
	Path folder;

	TestServer server;
	File configFile;

	@BeforeEach
	void start() throws Exception {
		// Constructing the server enables the plugin, which writes config.yml into the temp
		// folder, so configFile exists from here on.
		server = new TestServer("1.8", folder);
		configFile = folder.resolve("RandomKB/config.yml").toFile();
	}

	Object saved(String path) throws Exception {
		// Loads the file from disk again on every call.
		return YamlConfiguration.loadConfiguration(configFile, null).get(path);
	}

	void assertSaved(String section, String keys, Object... values) throws Exception {
		// Keys are split on single spaces and matched to values by position, so values needs at
		// least as many entries as there are keys.
		String[] names = keys.split(" ");
		for (int i = 0; i < names.length; i++) {
			assertEquals(values[i], saved(section + "." + names[i]), names[i]);
		}
	}

	@Test
	void noOrAnUnknownSubcommandSendsTheUsageList() {
		List<String> replies = server.run("randomkb");
		assertEquals(1, replies.size());
		// The usage list arrives as one message naming the commands.
		assertTrue(replies.get(0).contains("Available commands") && replies.get(0).contains("randomkb donotgobacktooldvelocity"));

		// An unknown subcommand gets the same single message.
		assertEquals(replies, server.run("randomkb jump"));
	}

	@Test
	void aSenderWithoutThePermissionGetsNothingAndNothingChanges() throws Exception {
		byte[] before = Files.readAllBytes(configFile.toPath());

		for (String line : new String[] { "randomkb", "randomkb sethorkb 1 1 1 1 1", "randomkb airknockback enable" }) {
			// Alex lacks the permission, so even the bare command gets no reply.
			server.standIn.command(server.alex, line);
		}

		assertEquals(Collections.emptyList(), server.alex.messages);
		assertArrayEquals(before, Files.readAllBytes(configFile.toPath()));
		// Both getters still return the bundled defaults, 0.6 and off.
		assertEquals(0.6, RandomKB.getHorizontalKnockbackReduction());
		assertTrue(!RandomKB.airKnockback());
	}

	@Test
	void setCommandsSaveTheirValuesAndTheNextHitUsesThem() throws Exception {
		assertTrue(server.run("randomkb sethorkb 0.2 0.2 0.3 0.3 0.7").get(0).endsWith("Succesfuly updated horizontal knockback values."));
		server.run("randomkb setverkb 0.25 0.25 0.05 0.05 0.8 0.9", "randomkb setfrictionkb 4 4", "randomkb distancekb enable");
		// Accepted only because distancekb was enabled on the previous line.
		assertTrue(server.run("randomkb setdistkbfriction 3 3").get(0).endsWith("Succesfuly updated distancekb friction values."));

		assertSaved("knockback-horizontal", "HorizontalMin HorizontalMax ExtraHorizontalMin ExtraHorizontalMax KnockbackReduction",
				0.2, 0.2, 0.3, 0.3, 0.7);
		assertSaved("knockback-vertical", "VerticalMin VerticalMax ExtraVerticalMin ExtraVerticalMax KnockbackReduction VerticalLimit",
				0.25, 0.25, 0.05, 0.05, 0.8, 0.9);
		// The values read back are doubles, so 4.0 rather than 4.
		assertSaved("other", "FrictionMin FrictionMax", 4.0, 4.0);
		assertSaved("knockback-vertical", "DistanceKBFrictionMin DistanceKBFrictionMax", 3.0, 3.0);

		// Airborne Alex, moving (0.4, 0, 0.8), is hit by Steve 3 blocks east and 4 up: the old velocity is
		// divided by friction 4, the push is 3 / 5 of 0.2 west, and the lift is 0.25 plus 4 / 5 / 3.
		server.alex.getHandle().onGround = false;
		TestServer.place(server.steve, 3, 4, 0);
		TestServer.velocity(server.alex, 0.4, 0, 0.8);
		assertVelocity(0.1 - 0.12, 0.25 + 0.8 / 3, 0.2, server.hit());
	}

	@Test
	void wrongArgumentCountsAreRefusedAndNothingIsSaved() throws Exception {
		byte[] before = Files.readAllBytes(configFile.toPath());

		for (String line : new String[] { "randomkb sethorkb 1 2", "randomkb sethorkb 1 2 3 4 5 6",
				"randomkb setverkb 1 2 3 4 5 6 7 8", "randomkb setfrictionkb 1", "randomkb setdistkbfriction 1 2 3",
				"randomkb airknockback" }) {
			// line.split(" ")[1] is the subcommand, which the refusal names.
			assertTrue(server.run(line).get(0).contains("Invalid usage, check syntax: /randomkb " + line.split(" ")[1]), line);
		}
		// Two arguments is the right count, but the command is refused while distance knockback is
		// off.
		assertTrue(server.run("randomkb setdistkbfriction 1 2").get(0).contains("DistanceKB is disabled"));
		assertArrayEquals(before, Files.readAllBytes(configFile.toPath()));

		server.run("randomkb airknockback enable");
		// With air knockback on, setverkb needs eight arguments: six are refused, and the reply
		// lists the air pair.
		assertTrue(server.run("randomkb setverkb 1 2 3 4 5 6").get(0).contains("<MinAirVer> <MaxAirVer>"));
		server.run("randomkb setverkb 1 2 3 4 5 6 0.7 0.8");
		// The last two arguments become the air min and max.
		assertSaved("knockback-vertical", "VerticalMin AirVerticalMin AirVerticalMax", 1.0, 0.7, 0.8);
	}

	@Test
	void togglesSaveTheirKeyAndReportTheirState() throws Exception {
		// Each entry is a subcommand and the config key it writes, separated by one space.
		List<String> toggles = Arrays.asList("distancekb knockback-vertical.EnableDistanceKB",
				"airknockback knockback-vertical.AirKnockback", "bettersprint other.BetterSprint",
				"bettersprintreductiononallkb other.BetterSprintReductionOnAllKB",
				"bettersprintstatusreset other.BetterSprintStatusReset", "usetrigonometryonallkb other.UseTrigonometryOnAllKB",
				"deltaknockback other.DeltaKnockback", "knockbackresistance other.KnockbackResistance",
				"donotgobacktooldvelocity experimental.DoNotGoBackToOldVelocity");
		for (String toggle : toggles) {
			String command = "randomkb " + toggle.split(" ")[0];
			String key = toggle.split(" ")[1];

			// The capitalised Enable still enables, so the state word is matched without regard to
			// case.
			assertTrue(server.run(command + " Enable").get(0).contains(" enabled"), toggle);
			assertEquals(true, saved(key), toggle);
			assertTrue(server.run(command + " disable").get(0).contains(" disabled"), toggle);
			assertEquals(false, saved(key), toggle);

			// Any other state word is refused, and the key keeps the false written on the line
			// before.
			String reply = server.run(command + " maybe").get(0);
			assertTrue(reply.contains("Invalid usage"), reply);
			assertEquals(false, saved(key), toggle);
		}
	}

	@Test
	void reloadReadsBackAConfigEditedOnDisk() throws Exception {
		// The file is edited directly, outside any command.
		YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile, null);
		config.set("knockback-horizontal.HorizontalMin", 0.25);
		config.set("knockback-horizontal.HorizontalMax", 0.25);
		config.set("other.BetterSprint", true);
		config.save(configFile);

		// reload reads the file back into RandomKB's static values; with min and max both 0.25,
		// the horizontal value is 0.25.
		server.run("randomkb reload");

		assertEquals(0.25, RandomKB.getHorizontal());
		assertTrue(RandomKB.BetterSprintDetectionEnabled());
	}
}
