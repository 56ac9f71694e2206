/*
 * On a qualifying player-on-player hit, onEntityDamageByEntityEvent builds a new motion for the
 * victim from both positions, the attacker's yaw and the RandomKB settings. It sends that motion
 * to the victim's client as a velocity packet, then by default restores the victim's earlier
 * server-side motion. onPlayerVelocityEvent cancels a velocity event following an ENTITY_ATTACK
 * when the handle's boolean C is true, and fires a fresh one. SprintMap is shared: join seeds
 * false, quit removes the entry, the damage handler writes the attacker's entry and reads the
 * victim's.
 */
package eu.fenratra.pvp.v1_17_R1;

import eu.fenratra.pvp.RandomKB;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftVector;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDamageEvent.DamageModifier;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.util.Vector;

public class KnockbackEvent implements Listener {
	private static final Map<UUID, Boolean> SprintMap = new HashMap<>();

	@EventHandler
	public void onPlayerJoinEvent(PlayerJoinEvent event) {
		SprintMap.put(event.getPlayer().getUniqueId(), false);
	}

	@EventHandler
	public void onPlayerQuitEvent(PlayerQuitEvent event) {
		SprintMap.remove(event.getPlayer().getUniqueId());
	}

	/**
	 * Runs at MONITOR and ignores cancelled events and those whose last damage cause is not
	 * ENTITY_ATTACK.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerVelocityEvent(PlayerVelocityEvent event) {
		if (event.isCancelled())
			return;
		Player player = event.getPlayer();
		EntityDamageEvent dmgEvent = player.getLastDamageCause();
		if (dmgEvent == null)
			return;
		DamageCause dmgCause = dmgEvent.getCause();
		if (dmgCause != DamageCause.ENTITY_ATTACK)
			return;
		EntityPlayer entity = ((CraftPlayer) player).getHandle();
		if (entity.C) {
			// C is set false before the new event fires, so when this handler receives that event
			// the test fails and it does not recurse.
			entity.C = false;
			event.setCancelled(true);
			if (!RandomKB.NoOldVelocity()) {
				entity.setMot(CraftVector.toNMS(event.getVelocity()));
			}
			PlayerVelocityEvent newEvent = new PlayerVelocityEvent(player, event.getVelocity());
			Bukkit.getServer().getPluginManager().callEvent(newEvent);
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent event) {
		if (!(event.getEntity() instanceof Player) || !(event.getDamager() instanceof Player) || event.isCancelled()) {
			return;
		}

		Player victim = (Player) event.getEntity();
		Player attacker = (Player) event.getDamager();

		// Skips hits while more than half the immunity remains (with a maximum of 20 ticks, any
		// value of 11 or more) and hits that blocking reduced.
		if (victim.getNoDamageTicks() > victim.getMaximumNoDamageTicks() / 2.0)
			return;
		if (event.getDamage(DamageModifier.BLOCKING) != 0.000)
			return;

		// An attribute value of 0.4 gives a scale of 0.6, applied to Horizontal and to the final
		// Vertical.
		double resistanceScale = 1.0;
		if (RandomKB.KnockbackResistanceEnabled()) {
			resistanceScale -= victim.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE).getValue();
		}

		EntityPlayer NMS_attacker = ((CraftPlayer) attacker).getHandle();
		EntityPlayer NMS_victim = ((CraftPlayer) victim).getHandle();

		boolean bettersprint = RandomKB.BetterSprintDetectionEnabled();
		if (bettersprint) {
			SprintMap.put(attacker.getUniqueId(), attacker.isSprinting());
		} else {
			SprintMap.put(attacker.getUniqueId(), false);
		}

		double deltaX = attacker.getLocation().getX() - victim.getLocation().getX();
		double deltaZ = attacker.getLocation().getZ() - victim.getLocation().getZ();
		// Players within 0.01 blocks horizontally get a random direction with components in
		// (-0.01, 0.01), redrawn until its squared length reaches 1.0E-4.
		while ((deltaX * deltaX + deltaZ * deltaZ) < 1.0E-4D) {
			deltaX = (Math.random() - Math.random()) * 0.01D;
			deltaZ = (Math.random() - Math.random()) * 0.01D;
		}

		double deltaY = attacker.getLocation().getY() - victim.getLocation().getY();

		double DistanceKBFriction = RandomKB.getDistanceKBFriction();
		boolean isDistanceKBEnabled = RandomKB.isDistanceKBEnabled();
		double Friction = RandomKB.getFriction();

		Vector oldVelocity = victim.getVelocity();
		double distanceFactor = 0.0;
		// Airborne victim only: a higher attacker's height minus its fall distance is used,
		// divided by the 3D length and DistanceKBFriction, e.g. rise 4 over deltaX 3 gives 0.8,
		// then 0.4 with friction 2.
		if (isDistanceKBEnabled && !victim.isOnGround()) {
			if (deltaY > 0) {
				distanceFactor = (attacker.getLocation().getY() - attacker.getFallDistance())
						- victim.getLocation().getY();
			} else {
				distanceFactor = deltaY;
			}
			distanceFactor = (distanceFactor
					/ Math.sqrt(deltaX * deltaX + distanceFactor * distanceFactor + deltaZ * deltaZ))
					/ DistanceKBFriction;
		}

		double Horizontal = RandomKB.getHorizontal() * resistanceScale;
		double ExtraHorizontal = RandomKB.getExtraHorizontal();
		double Vertical = RandomKB.getVertical();
		double ExtraVertical = RandomKB.getExtraVertical();
		double KnockbackReductionHorizontal = RandomKB.getHorizontalKnockbackReduction();
		double KnockbackReductionVertical = RandomKB.getVerticalKnockbackReduction();
		double VerticalLimit = RandomKB.getVerticalLimit();

		if (!victim.isOnGround() && RandomKB.airKnockback()) {
			Vertical = RandomKB.getAirVertical();
		}

		Vertical *= resistanceScale;

		Vector velocity = new Vector(deltaX, deltaY, deltaZ);

		// Trigonometry follows the attacker's yaw, e.g. yaw 90 gives (-Horizontal, 0, 0).
		// Otherwise the unit vector toward the attacker is scaled by Horizontal on x and z.
		if (RandomKB.UseTrigonometry()) {
			velocity.copy(new Vector(
					-Math.sin(attacker.getEyeLocation().getYaw() * Math.PI / 180) * Horizontal, 
					0.000, 
					Math.cos(attacker.getEyeLocation().getYaw() * Math.PI / 180) * Horizontal)
					);
		} else {
			velocity.normalize().multiply(new Vector(Horizontal, 1, Horizontal));
		}

		// The signs push away in both modes: the yaw vector is added, the toward-attacker vector
		// subtracted. y ignores direction: old y / Friction + distanceFactor + Vertical, capped at
		// VerticalLimit.
		NMS_victim.setMot(oldVelocity.getX() / Friction
				- (RandomKB.UseTrigonometry() ? -velocity.getX() : velocity.getX()),
				Math.min(VerticalLimit, (oldVelocity.getY() / Friction) + (distanceFactor) + Vertical),
				oldVelocity.getZ() / Friction
				- (RandomKB.UseTrigonometry() ? -velocity.getZ() : velocity.getZ()));

		velocity.copy(CraftVector.toBukkit(NMS_victim.getMot()));

		if (RandomKB.DeltaKnockback()) {
			Vector delta = velocity.clone().subtract(oldVelocity);
			velocity.copy(oldVelocity.clone().add(delta));
		}

		NMS_victim.setMot(CraftVector.toNMS(velocity));

		// Level plus one when sprinting, e.g. Knockback II while sprinting gives 3 times
		// ExtraHorizontal along the yaw; ExtraVertical is added once.
		short knockbackLevel = (short) attacker.getItemInHand().getEnchantmentLevel(Enchantment.KNOCKBACK);

		if (attacker.isSprinting()) {
			knockbackLevel++;
		}

		boolean sprintStatus = SprintMap.get(victim.getUniqueId()) != null ? SprintMap.get(victim.getUniqueId())
				: false;

		// Bit 8 marks a sprint-flagged victim, bit 9 the reduction-on-all setting; condition is
		// true when bit 8 is clear, otherwise only if bit 9 is set.
		int conditionBits = 0b000000;
		if (sprintStatus) {
			conditionBits |= (1 << 8);
		}
		if (RandomKB.KnockbackReductionOnAllKB()) {
			conditionBits |= (1 << 9);
		}

		boolean condition = (conditionBits & (1 << 8)) > 0 ? (conditionBits & (1 << 9)) > 0 : true;

		if (knockbackLevel > 0 && condition) {
			NMS_victim.setMot(NMS_victim.getMot()
					.add(-Math.sin(attacker.getEyeLocation().getYaw() * Math.PI / 180) * knockbackLevel
							* ExtraHorizontal,
							ExtraVertical,
							Math.cos(attacker.getEyeLocation().getYaw() * Math.PI / 180) * knockbackLevel
							* ExtraHorizontal));
			if (!bettersprint) {
				// KnockbackReductionVertical is passed only when the compared component is above
				// zero, otherwise 1.0.
				double reductionVer = NMS_attacker.getMot().c > 0.0 ? KnockbackReductionVertical : 1.0;
				NMS_attacker.setMot(
						NMS_attacker.getMot().d(KnockbackReductionHorizontal, reductionVer, KnockbackReductionHorizontal));
			}
			attacker.setSprinting(false);
		}

		// With BetterSprintStatusReset the victim's flag is cleared, so this reduction applies to
		// one hit.
		if (sprintStatus) {
			NMS_victim.setMot(NMS_victim.getMot().d(KnockbackReductionHorizontal, KnockbackReductionVertical,
					KnockbackReductionHorizontal));
			if (RandomKB.BetterSprintStatusReset()) {
				SprintMap.put(victim.getUniqueId(), false);
			}
		}

		// The client gets the motion built above; unless NoOldVelocity is set, the server-side
		// motion then returns to its pre-hit value.
		NMS_victim.b.sendPacket(new PacketPlayOutEntityVelocity(NMS_victim));

		if (!RandomKB.NoOldVelocity()) {
			NMS_victim.setMot(CraftVector.toNMS(oldVelocity));
		}
	}
}
