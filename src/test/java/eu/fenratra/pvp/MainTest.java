package eu.fenratra.pvp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Collectors;

import org.bukkit.craftbukkit.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class MainTest {

	@TempDir
	Path folder;

	static String[] versions() {
		return TestServer.VERSIONS;
	}

	@ParameterizedTest
	@MethodSource("versions")
	void enablingWritesTheBundledConfigAndRegistersTheVersionsListener(String version) throws Exception {
		StandInServer standIn = new StandInServer(version, folder.toFile());

		assertArrayEquals(Files.readAllBytes(Paths.get(getClass().getResource("/config.yml").toURI())),
				Files.readAllBytes(folder.resolve("RandomKB/config.yml")));
		// For 1.8 this gives v1_8_R. The revision digit is left open, so the listener's class name
		// is matched by prefix and suffix.
		String versionPackage = "v" + version.replace('.', '_') + "_R";
		assertEquals(1, standIn.server.getPluginManager().getListeners().size());
		String listener = standIn.server.getPluginManager().getListeners().get(0).getClass().getName();
		assertTrue(listener.startsWith("eu.fenratra.pvp." + versionPackage) && listener.endsWith(".KnockbackEvent"), listener);
		assertEquals(0.4, RandomKB.getVerticalLimit());
		assertEquals(0.6, RandomKB.getHorizontalKnockbackReduction());
		assertTrue(RandomKB.BetterSprintStatusReset() && RandomKB.DeltaKnockback() && !RandomKB.airKnockback());
	}

	@Test
	void aVersionMatchingNoneRegistersNothing() throws Exception {
		// 1.20 is not in TestServer.VERSIONS.
		StandInServer standIn = new StandInServer("1.20", folder.toFile());

		assertEquals(Collections.emptyList(), standIn.server.getPluginManager().getListeners().stream()
				.map(Object::getClass).collect(Collectors.toList()));
		assertTrue(Files.exists(folder.resolve("RandomKB/config.yml")));
	}
}
