package eu.fenratra.pvp;

import static eu.fenratra.pvp.TestServer.assertVelocity;
import static eu.fenratra.pvp.TestServer.place;
import static eu.fenratra.pvp.TestServer.velocity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.server.v1_8_R3.PacketPlayOutEntityVelocity;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDamageEvent.DamageModifier;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Steve hits Alex, who stands at the origin, with every range fixed (TestServer.fixed). With Steve 3 east
 * and 4 south, the push is 3 / 5 and 4 / 5 of the horizontal 0.4 away from him.
 */
class KnockbackEventTest {

	/**
	 * Each test gets its own empty folder, into which the plugin writes its config.
	 */
	@TempDir
	Path folder;

	static String[] versions() {
		return TestServer.VERSIONS;
	}

	/**
	 * Drops the first two entries, 1.8 and 1.9, so the blocking test runs from 1.10 on.
	 */
	static String[] versionsCheckingBlocking() {
		return Arrays.copyOfRange(TestServer.VERSIONS, 2, TestServer.VERSIONS.length);
	}

	/**
	 * fixed() runs the set commands before any hit. Steve is then 3 east and 4 south of Alex at
	 * the origin, 5 away horizontally.
	 */
	TestServer server(String version) throws Exception {
		TestServer server = new TestServer(version, folder).fixed();
		place(server.steve, 3, 0, 4);
		return server;
	}

	@ParameterizedTest
	@MethodSource("versions")
	void aHitSendsTheComputedVelocityAndCancelsTheServersOwn(String version) throws Exception {
		TestServer server = server(version);
		List<Vector> velocityEvents = new ArrayList<>();
		server.standIn.server.getPluginManager().registerEvents(new Listener() {
			@EventHandler
			public void record(PlayerVelocityEvent event) {
				velocityEvents.add(event.getVelocity());
			}
		}, server.standIn.plugin);
		velocity(server.alex, 0.2, -0.1, 0.4);

		// Cleared so that the single packet counted below can only come from this hit.
		server.alex.getHandle().playerConnection.received.clear();
		assertTrue(server.standIn.hit(server.steve, server.alex, false), "the server's velocity event is cancelled");

		assertEquals(1, server.alex.getHandle().playerConnection.received.size());
		// The old velocity is halved by friction 2 and the push is added: x is 0.2 / 2 - 0.24, y
		// is -0.1 / 2 + 0.3, z is 0.4 / 2 - 0.32.
		assertVelocity(0.1 - 0.24, -0.05 + 0.3, 0.2 - 0.32, server.alex.getHandle().playerConnection.received.get(0));
		assertEquals(2, velocityEvents.size(), "the server's velocity event, then the one fired again");
		// The event fired again carries Alex's velocity from before the hit, and Alex ends with
		// it, so only the packet carries the knockback.
		assertVelocity(0.2, -0.1, 0.4, velocityEvents.get(1));
		assertVelocity(0.2, -0.1, 0.4, server.alex.getVelocity());

		// With this toggle Alex keeps the computed velocity instead of returning to the one he had
		// before the hit.
		server.run("randomkb donotgobacktooldvelocity enable");
		velocity(server.alex, 0, 0, 0);
		// With Alex standing still, friction leaves nothing of the old velocity, so the packet is
		// the bare push.
		assertVelocity(-0.24, 0.3, -0.32, server.hit());
		// The new velocity stays, with the stand-in server's own knockback (0.4 away and 0.4 up) on top.
		assertVelocity(-0.24 - 0.24, 0.3 + 0.4, -0.32 - 0.32, server.alex.getVelocity());
	}

	@ParameterizedTest
	@MethodSource("versions")
	void hitsInTheFirstHalfOfTheNoDamageTicksGetNoKnockback(String version) throws Exception {
		TestServer server = server(version);
		// maxNoDamageTicks is 20, so 11 lies in the first half: no packet is sent and his motion
		// stays as set.
		server.alex.getHandle().noDamageTicks = 11;
		velocity(server.alex, 0.2, 0, 0);

		assertEquals(Collections.emptyList(), server.hit(server.steve, server.alex));
		assertVelocity(0.2, 0, 0, server.alex.getVelocity());

		// Exactly half, 10, already gets knockback, since hit() asserts one packet.
		server.alex.getHandle().noDamageTicks = 10;
		server.hit();
	}

	@ParameterizedTest
	@MethodSource("versionsCheckingBlocking")
	void blockedHitsGetNoKnockback(String version) throws Exception {
		TestServer server = server(version);
		server.alex.getHandle().playerConnection.received.clear();

		// Passing true makes the hit a blocked one. The call still reports the event cancelled,
		// yet no packet is sent and the motion stays zero.
		assertTrue(server.standIn.hit(server.steve, server.alex, true));

		assertEquals(Collections.emptyList(), server.alex.getHandle().playerConnection.received);
		assertVelocity(0, 0, 0, server.alex.getVelocity());
	}

	@ParameterizedTest
	@MethodSource("versions")
	void sprintingAndTheKnockbackLevelAddExtraKnockbackAndSlowTheAttacker(String version) throws Exception {
		TestServer server = server(version);
		// Yaw 90 points the extra knockback west, along -x, independent of where Steve stands.
		server.steve.getHandle().yaw = 90;
		server.steve.getItemInHand().addUnsafeEnchantment(Enchantment.KNOCKBACK, 1);
		server.steve.setSprinting(true);
		velocity(server.steve, 0.5, 0.2, 0.5);

		// Level 1 and sprinting make 2: 2 * 0.5 along the yaw (west at 90), and 0.1 up.
		assertVelocity(-0.24 - 1.0, 0.3 + 0.1, -0.32, server.hit());
		// Steve is slowed: his horizontal motion is multiplied by 0.6 and his vertical 0.2 is
		// halved to 0.1. His sprint is also turned off.
		assertVelocity(0.5 * 0.6, 0.2 * 0.5, 0.5 * 0.6, server.steve.getVelocity());
		assertFalse(server.steve.isSprinting());

		// The last hit ended the sprint, so only level 1 adds 0.5. Steve's downward -0.2 is left
		// as it is, while x and z are still multiplied by 0.6.
		velocity(server.steve, 0.5, -0.2, 0.5);
		assertVelocity(-0.24 - 0.5, 0.3 + 0.1, -0.32, server.hit());
		assertVelocity(0.3, -0.2, 0.3, server.steve.getVelocity());

		// With bettersprint, a sprinting hit leaves Steve's motion at (0.3, -0.2, 0.3) instead of
		// slowing it again, but his sprint still ends.
		server.run("randomkb bettersprint enable");
		server.steve.setSprinting(true);
		server.hit();
		assertVelocity(0.3, -0.2, 0.3, server.steve.getVelocity());
		assertFalse(server.steve.isSprinting());
	}

	@ParameterizedTest
	@MethodSource("versions")
	void withBetterSprintAPlayerWhoHitWhileSprintingTakesReducedKnockback(String version) throws Exception {
		TestServer server = server(version);
		server.run("randomkb bettersprint enable");
		server.alex.setSprinting(true);
		// Alex hitting Steve while sprinting marks Alex. The packet Steve gets from this hit is
		// not checked.
		server.hit(server.alex, server.steve);

		// Reduced by 0.6 horizontally and 0.5 vertically, once: the status is then reset.
		assertVelocity(-0.24 * 0.6, 0.3 * 0.5, -0.32 * 0.6, server.hit());
		// The second hit gets the full push because the first one cleared the mark.
		assertVelocity(-0.24, 0.3, -0.32, server.hit());

		// With the reset off the mark stays, so both hits after Alex's sprinting hit are reduced.
		server.run("randomkb bettersprintstatusreset disable");
		server.alex.setSprinting(true);
		server.hit(server.alex, server.steve);
		server.hit();
		assertVelocity(-0.24 * 0.6, 0.3 * 0.5, -0.32 * 0.6, server.hit());

		// A sprinting attacker's extra knockback (0.5 south, 0.1 up) is left out against such a player,
		// unless the reduction applies to all knockback.
		server.steve.setSprinting(true);
		assertVelocity(-0.24 * 0.6, 0.3 * 0.5, -0.32 * 0.6, server.hit());
		server.run("randomkb bettersprintreductiononallkb enable");
		server.steve.setSprinting(true);
		// Now the extra 0.5 south and 0.1 up are added before the reduction: z is (-0.32 + 0.5) *
		// 0.6 and y is (0.3 + 0.1) * 0.5.
		assertVelocity(-0.24 * 0.6, 0.4 * 0.5, (-0.32 + 0.5) * 0.6, server.hit());
	}

	@ParameterizedTest
	@MethodSource("versions")
	void airAndDistanceKnockbackLiftAnAirborneVictim(String version) throws Exception {
		TestServer server = server(version);
		server.alex.getHandle().onGround = false;
		// The eight-argument form adds the air vertical min and max, both 0.2. This replaces the
		// vertical 0.3 while Alex is off the ground.
		server.run("randomkb airknockback enable", "randomkb setverkb 0.3 0.3 0.1 0.1 0.5 1 0.2 0.2");
		assertVelocity(-0.24, 0.2, -0.32, server.hit());

		server.run("randomkb distancekb enable", "randomkb setdistkbfriction 2 2");
		// Steve 3 east and 4 up, having fallen 1: the lift is 3 / sqrt(3 * 3 + 3 * 3) / 2.
		place(server.steve, 3, 4, 0);
		server.steve.getHandle().fallDistance = 1;
		// The horizontal push is 0.4 * 3 / 5 = 0.24, scaled by a distance that counts height, and
		// z is 0 because Steve is level with Alex on that axis.
		assertVelocity(-0.24, 0.2 + 3 / Math.sqrt(18) / 2, 0, server.hit());
		// Steve 3 east and 4 down: the drop is 4 / 5 / 2.
		place(server.steve, 3, -4, 0);
		assertVelocity(-0.24, 0.2 - 0.4, 0, server.hit());

		// On the ground Alex gets the plain vertical 0.3, with neither the air value nor the
		// distance lift.
		server.alex.getHandle().onGround = true;
		assertVelocity(-0.24, 0.3, 0, server.hit());
	}

	@ParameterizedTest
	@MethodSource("versions")
	void trigonometryTakesTheDirectionFromTheAttackersYaw(String version) throws Exception {
		TestServer server = server(version);
		server.run("randomkb usetrigonometryonallkb enable");
		// With trigonometry on, yaw 90 sends the whole 0.4 along -x, and Steve's position at (3,
		// 0, 4) no longer sets the direction.
		server.steve.getHandle().yaw = 90;

		assertVelocity(-0.4, 0.3, 0, server.hit());
	}

	@ParameterizedTest
	@MethodSource("versions")
	void theVerticalLimitCapsTheUpwardVelocity(String version) throws Exception {
		TestServer server = server(version);
		// The sixth argument sets the vertical limit to 0.2.
		server.run("randomkb setverkb 0.3 0.3 0.1 0.1 0.5 0.2");
		// Without the cap, y would be 0.4 / 2 + 0.3 = 0.5. It is cut to 0.2, while x and z are
		// unchanged.
		velocity(server.alex, 0, 0.4, 0);

		assertVelocity(-0.24, 0.2, -0.32, server.hit());
	}

	@ParameterizedTest
	@MethodSource("versions")
	void knockbackResistanceScalesTheKnockbackFrom116On(String version) throws Exception {
		TestServer server = server(version);
		// Resistance 0.5 changes nothing until the toggle is enabled.
		server.alex.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE).setBaseValue(0.5);
		assertVelocity(-0.24, 0.3, -0.32, server.hit());

		server.run("randomkb knockbackresistance enable");
		// substring(2) takes the minor number: 8 for 1.8, 16 for 1.16. Only from 16 on is the
		// knockback halved.
		double scale = Integer.parseInt(version.substring(2)) >= 16 ? 0.5 : 1;
		assertVelocity(-0.24 * scale, 0.3 * scale, -0.32 * scale, server.hit());
	}

	@ParameterizedTest
	@MethodSource("versions")
	void playersAtTheSameSpotArePushedTheHorizontalDistanceInSomeDirection(String version) throws Exception {
		TestServer server = server(version);
		// Steve standing on Alex's spot gives no direction, so only the horizontal length 0.4 is
		// checked.
		place(server.steve, 0, 0, 0);

		PacketPlayOutEntityVelocity push = server.hit();
		assertEquals(0.4, Math.sqrt(push.x * push.x + push.z * push.z), 1e-9);
	}

	@Test
	void aRangeDrawsBetweenItsBounds() throws Exception {
		TestServer server = server("1.8");
		// Horizontal min 0.3 and max 0.5, with the extra values fixed.
		server.run("randomkb sethorkb 0.3 0.5 0.5 0.5 0.6");

		for (int i = 0; i < 20; i++) {
			// Steve's 3 east is 3 / 5 = 0.6 of his distance, so -x / 0.6 recovers the drawn value.
			// The check allows 0.3 but not 0.5.
			double push = -server.hit().x / 0.6;
			assertTrue(push >= 0.3 && push < 0.5, "horizontal " + push);
		}
	}

	@ParameterizedTest
	@MethodSource("versions")
	void velocityEventsNotFromAMeleeHitAreLeftAlone(String version) throws Exception {
		TestServer server = server(version);
		// Alex is flagged as velocity-changed but has no damage cause, so this event does not come
		// from a melee hit.
		PlayerVelocityEvent never = new PlayerVelocityEvent(server.alex, new Vector(0, 1, 0));
		server.alex.getHandle().setVelocityChanged(true);
		server.standIn.server.getPluginManager().callEvent(never);

		// A fall damage cause is not a melee hit either. Neither event is cancelled, and Alex's
		// motion stays zero.
		server.alex.setLastDamageCause(new EntityDamageEvent(server.alex, DamageCause.FALL, new EnumMap<>(DamageModifier.class)));
		PlayerVelocityEvent fall = new PlayerVelocityEvent(server.alex, new Vector(0, 1, 0));
		server.standIn.server.getPluginManager().callEvent(fall);

		assertFalse(never.isCancelled());
		assertFalse(fall.isCancelled());
		assertVelocity(0, 0, 0, server.alex.getVelocity());
	}
}
