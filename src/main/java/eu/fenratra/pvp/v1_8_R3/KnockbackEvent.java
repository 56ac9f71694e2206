/*
 * Computes custom knockback for player-versus-player melee hits on the v1_8_R3 server internals,
 * reading every tuning value from RandomKB's static getters. On a hit, onEntityDamageByEntityEvent
 * builds a new victim velocity from the attacker-victim offset or the attacker's yaw, adds
 * enchantment and sprint extras, applies sprint reductions and sends the result straight to the
 * victim in a velocity packet. onPlayerVelocityEvent cancels the velocity event that follows a
 * melee hit and fires a fresh one with the same vector. The static SprintMap holds per-player
 * sprint flags: join seeds false, quit removes the entry, and each accepted hit records the
 * attacker's flag, which is read later when that player is hit.
 */
package eu.fenratra.pvp.v1_8_R3;

import eu.fenratra.pvp.RandomKB;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityVelocity;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerVelocityEvent;

public class KnockbackEvent implements Listener {

	/**
	 * Keyed by player UUID; the hit handler reads a missing key as false.
	 */
	private static final Map<UUID, Boolean> SprintMap = new HashMap<>();

	@EventHandler
	public void onPlayerJoinEvent(PlayerJoinEvent event) {
		SprintMap.put(event.getPlayer().getUniqueId(), false);
	}

	@EventHandler
	public void onPlayerQuitEvent(PlayerQuitEvent event) {
		// Drops the entry on quit so the map does not keep flags for players who left.
		SprintMap.remove(event.getPlayer().getUniqueId());
	}

	// Cancels the velocity of melee hits and fires it again as a new event
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerVelocityEvent(PlayerVelocityEvent event) {
		// At MONITOR priority this runs after other handlers, and an event they already cancelled
		// is left alone.
		if (!event.isCancelled()) {
			Player player = event.getPlayer();
			EntityDamageEvent dmgEvent;
			if ((dmgEvent = player.getLastDamageCause()) == null) {
				return; // never got damaged
			}
			EntityDamageEvent.DamageCause dmgCause = dmgEvent.getCause();
			if (dmgCause != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
				return; // not damaged by entity attack
			}
			EntityPlayer entity = ((CraftPlayer) player).getHandle();
			if (entity.velocityChanged) { // velocityChanged has to be true, if
											// it isnt true, velocity packet
											// wont get sent
				entity.velocityChanged = false;
				// velocityChanged was cleared just above, so when event2 reaches this same handler
				// it skips this branch instead of cancelling itself again and recursing.
				event.setCancelled(true);
				if (!RandomKB.NoOldVelocity()) {
					entity.motX = event.getVelocity().getX();
					entity.motY = event.getVelocity().getY();
					entity.motZ = event.getVelocity().getZ();
				}

				// Resend velocity
				PlayerVelocityEvent event2 = new PlayerVelocityEvent(player,
						event.getVelocity());
				Bukkit.getServer().getPluginManager().callEvent(event2);
			}
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent event) {
		// Only uncancelled hits where both sides are players get custom knockback.
		if ((event.getEntity() instanceof Player)
				&& (event.getDamager() instanceof Player) && !event.isCancelled()) {
			EntityPlayer victim = ((CraftPlayer) event.getEntity()).getHandle();
			EntityPlayer attacker = ((CraftPlayer) event.getDamager())
					.getHandle();

			boolean bettersprint = RandomKB.BetterSprintDetectionEnabled();

			// Hits in the first half of invulnerability are ignored: with maxNoDamageTicks 20, any
			// noDamageTicks above 10 returns before the sprint flag or motion changes.
			if (victim.noDamageTicks > victim.maxNoDamageTicks / 2.0F) {
				return;
			}
			
			// Without better sprint detection false is stored, so the victim-side reduction does
			// not apply when this player is hit next.
			if(bettersprint)
				SprintMap.put(attacker.getUniqueID(),
						attacker.isSprinting());
			else
				SprintMap.put(attacker.getUniqueID(), false);

			double dX = attacker.locX - victim.locX;
			double dZ = attacker.locZ - victim.locZ;
			// Pick a small random direction when both stand at the same spot
			while (dX * dX + dZ * dZ < 0.0001D) {
				// Each component lies in (-0.01, 0.01); the loop repeats until the horizontal
				// length reaches 0.01 (squared 0.0001).
				dX = (Math.random() - Math.random()) * 0.01D;
				dZ = (Math.random() - Math.random()) * 0.01D;
			}
			double dY = attacker.locY - victim.locY;

			double DistanceKBFriction = RandomKB.getDistanceKBFriction();
			boolean isDistanceKBEnabled = RandomKB.isDistanceKBEnabled();
			double Friction = RandomKB.getFriction();

			// Pre-hit motion, kept so the server-side values can be restored once the packet is
			// sent.
			double oldMotX = victim.motX;
			double oldMotY = victim.motY;
			double oldMotZ = victim.motZ;

			// Friction 2 halves an existing motX of 0.4 to 0.2 before the push is added.
			victim.motX /= Friction;
			victim.motY /= Friction;
			victim.motZ /= Friction;

			double verticalDistance = 0.0D;

			double magnitude = (RandomKB.UseTrigonometry() ? 0.0
					: Math.sqrt(dX * dX + dY * dY + dZ * dZ));

			// Airborne victims get an extra vertical term, the vertical share of the offset
			// divided by DistanceKBFriction: height gap 1, dX 1, dZ 0 gives 1/sqrt(2) ≈ 0.707, and
			// friction 2 makes it ≈ 0.354.
			if (isDistanceKBEnabled) {
				if (!victim.onGround) {
					if (dY > 0) {
						verticalDistance = attacker.locY
								- attacker.fallDistance - victim.locY;
					} else {
						verticalDistance = dY;
					}
					verticalDistance = (verticalDistance / Math.sqrt(dX * dX
							+ verticalDistance * verticalDistance + dZ * dZ));
					verticalDistance /= DistanceKBFriction;
				}
			}

			double Horizontal = RandomKB.getHorizontal();
			double ExtraHorizontal = RandomKB.getExtraHorizontal();
			double Vertical = RandomKB.getVertical();
			double ExtraVertical = RandomKB.getExtraVertical();
			double KnockbackReductionHorizontal = RandomKB.getHorizontalKnockbackReduction();
			double KnockbackReductionVertical = RandomKB.getVerticalKnockbackReduction();
			double VerticalLimit = RandomKB.getVerticalLimit();

			if (!victim.onGround && RandomKB.airKnockback())
				Vertical = RandomKB.getAirVertical();

			if (RandomKB.UseTrigonometry())
				victim.g(-Math.sin(attacker.yaw * Math.PI / 180.0D)
						* Horizontal, 0,
						Math.cos(attacker.yaw * Math.PI / 180.0D)
								* Horizontal);
			else {
				// Pushes away from the attacker along the unit offset: dX 3, dY 0, dZ 4 gives
				// magnitude 5, so motX drops by 0.6·Horizontal and motZ by 0.8·Horizontal.
				victim.motX -= dX / magnitude * Horizontal;
				victim.motZ -= dZ / magnitude * Horizontal;
			}

			victim.motY += verticalDistance;
			victim.motY += Vertical;

			// Caps upward motion only; a negative motY is left as is.
			if (victim.motY > VerticalLimit)
				victim.motY = VerticalLimit;

			if (RandomKB.DeltaKnockback()) {
				double[] delta = { victim.motX - oldMotX, victim.motY - oldMotY,
						victim.motZ - oldMotZ };
				victim.motX = oldMotX + delta[0];
				victim.motY = oldMotY + delta[1];
				victim.motZ = oldMotZ + delta[2];
			}

			// Held item's Knockback level plus one while sprinting, so Knockback II while
			// sprinting gives 3.
			short enchantLevel = (short) attacker.getBukkitEntity().getItemInHand()
					.getEnchantmentLevel(Enchantment.KNOCKBACK);

			if (attacker.isSprinting()) {
				enchantLevel++;
			}

			// This is the victim's own flag, stored when the victim last landed an accepted hit.
			boolean sprintStatus = (SprintMap.get(victim.getUniqueID()) != null ? SprintMap
					.get(victim.getUniqueID()).booleanValue() : false);

			int conditionBits = 0;

			if (sprintStatus) {
				conditionBits |= 0x100;
			}

			if (RandomKB.KnockbackReductionOnAllKB()) {
				conditionBits |= 0x200;
			}
			
			// condition is false only when the victim's flag is set and KnockbackReductionOnAllKB
			// is off.
			boolean condition = (conditionBits & 0x100) > 0 ? (conditionBits & 0x200) > 0 : true;

			if (enchantLevel > 0 && condition) {
				victim.g(-Math.sin(attacker.yaw * Math.PI / 180.0D)
						* enchantLevel * ExtraHorizontal, ExtraVertical,
						Math.cos(attacker.yaw * Math.PI / 180.0D)
								* enchantLevel * ExtraHorizontal);

				if (!bettersprint) {
					attacker.motX *= KnockbackReductionHorizontal;

					if (attacker.motY > 0.0D) {
						attacker.motY *= KnockbackReductionVertical;
					}

					attacker.motZ *= KnockbackReductionHorizontal;
				}
				
				// Clearing sprint removes the +1 from the next hit unless the attacker sprints
				// again.
				attacker.setSprinting(false);
			}

			// A victim flagged as sprinting has motion scaled down, e.g. reduction 0.6 turns motX
			// 0.4 into 0.24; with BetterSprintStatusReset the flag is cleared, so the reduction
			// applies once.
			if (sprintStatus) {
				victim.motX *= KnockbackReductionHorizontal;
				victim.motY *= KnockbackReductionVertical;
				victim.motZ *= KnockbackReductionHorizontal;
				if (RandomKB.BetterSprintStatusReset())
					SprintMap.put(victim.getUniqueID(), false); // Reset the
																// sprint status
																// of the player
			}

			// The packet is built from the victim's current motion fields, so every change above
			// must come first.
			victim.playerConnection
					.sendPacket(new PacketPlayOutEntityVelocity(victim));

			// The client already has the new velocity from the packet; unless NoOldVelocity is
			// set, the server-side motion returns to its pre-hit values.
			if (!RandomKB.NoOldVelocity()) {
				victim.motX = oldMotX;
				victim.motY = oldMotY;
				victim.motZ = oldMotZ;
			}
		}
	}
}
