/*
 * Replaces the knockback a player takes from another player's hit with one built from settings
 * read through RandomKB's static getters, and sends the result straight to the victim's client as
 * a velocity packet. The damage handler damps the victim's motion, adds a push and a vertical
 * lift, adds extra push for enchantment or sprint level, and applies sprint-based reductions. The
 * static SprintMap is shared by every instance: join seeds an entry, each handled hit writes the
 * attacker's flag, and a later hit on that player reads it. The velocity handler cancels the
 * server's own velocity update after a melee hit and fires a replacement event.
 */
package eu.fenratra.pvp.v1_10_R1;

import eu.fenratra.pvp.RandomKB;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_10_R1.EntityPlayer;
import net.minecraft.server.v1_10_R1.PacketPlayOutEntityVelocity;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftPlayer;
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
	 * Keyed by player UUID. A value is written when that player attacks and read when that player
	 * is hit. A missing entry reads as false.
	 */
	private static final Map<UUID, Boolean> SprintMap = new HashMap<>();

	@EventHandler
	public void onPlayerJoinEvent(PlayerJoinEvent e) {
		SprintMap.put(e.getPlayer().getUniqueId(), false);
	}
	
	@EventHandler
	public void onPlayerQuitEvent(PlayerQuitEvent e) {
		SprintMap.remove(e.getPlayer().getUniqueId());
	}

	@EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerVelocityEvent(PlayerVelocityEvent e) {
        if (!e.isCancelled()) {
            final Player player = e.getPlayer(); 
            // Only velocity changes whose last recorded damage was a melee entity attack are
            // handled; a player with no recorded damage has a null cause and is skipped.
            final EntityDamageEvent dmgEvent = player.getLastDamageCause();
            if (dmgEvent == null) {
                return;
            }
            final EntityDamageEvent.DamageCause dmgCause = dmgEvent.getCause();
            if (dmgCause != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
                return;
            }
            final EntityPlayer entity = ((CraftPlayer)player).getHandle();
            if (entity.velocityChanged) {
                // The flag is cleared before the replacement event fires because that event comes
                // back into this handler; with the flag false, it passes through instead of being
                // cancelled again.
                entity.velocityChanged = false;
                e.setCancelled(true);
                // This runs under the same setting in which the damage handler restores the
                // pre-hit motion. Here the server-side motion is set to the event's velocity
                // instead.
                if (!RandomKB.NoOldVelocity()) {
                entity.motX = e.getVelocity().getX();
                entity.motY = e.getVelocity().getY();
                entity.motZ = e.getVelocity().getZ();
                }
                final PlayerVelocityEvent newEvent = new PlayerVelocityEvent(player, e.getVelocity());
                Bukkit.getServer().getPluginManager().callEvent(newEvent);
            }
        }
    }

	@EventHandler(priority = EventPriority.MONITOR)
	public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent e) {

		// Only hits between two players are handled, and only if they are not cancelled and have
		// no BLOCKING damage modifier.
		if (!(e.getEntity() instanceof Player) || !(e.getDamager() instanceof Player)) {
			return;
		}

		if (e.isCancelled()) {
			return;
		}

		if (e.getDamage(EntityDamageEvent.DamageModifier.BLOCKING) != 0D) {
			return;
		}

		CraftPlayer victim_player = (CraftPlayer) e.getEntity();
		CraftPlayer attacker_player = (CraftPlayer) e.getDamager();

		EntityPlayer victim = victim_player.getHandle();
		EntityPlayer attacker = attacker_player.getHandle();
		boolean bettersprint = RandomKB.BetterSprintDetectionEnabled();

		// Skips hits that land in the first half of the victim's invulnerability window: with
		// maxNoDamageTicks 20, any noDamageTicks above 10 returns early.
		if (victim.noDamageTicks > victim.maxNoDamageTicks / 2.0) {
			return;
		}

		// Stores the attacker's sprint flag so it can be read when the attacker is next hit.
		// Without better sprint detection, the entry is forced to false.
		if (bettersprint) {
			SprintMap.put(attacker.getUniqueID(), attacker.isSprinting());
		} else {
			SprintMap.put(attacker.getUniqueID(), false);
		}

		double deltaX = attacker.locX - victim.locX;
		double deltaZ = attacker.locZ - victim.locZ;

		// When the two players are under 0.01 blocks apart horizontally, a random direction is
		// drawn with each component in (-0.01, 0.01). It is redrawn until its squared length
		// reaches 1.0E-4, so the push is never built from a near-zero vector.
		while (deltaX * deltaX + deltaZ * deltaZ < 1.0E-4D) {
			deltaX = (Math.random() - Math.random()) * 0.01D;
			deltaZ = (Math.random() - Math.random()) * 0.01D;
		}

		double deltaY = attacker.locY - victim.locY;
		final double DistanceKBFriction = RandomKB.getDistanceKBFriction();
		final boolean isDistanceKBEnabled = RandomKB.isDistanceKBEnabled();
		final double Friction = RandomKB.getFriction();
		// The pre-hit motion is saved here so it can be put back after the packet is sent.
		final double oldMotX = victim.motX;
		final double oldMotY = victim.motY;
		final double oldMotZ = victim.motZ;
		// Damps the current motion before the push is added: Friction 2 halves it, while Friction
		// 0 would produce infinite or NaN values.
		victim.motX /= Friction;
		victim.motY /= Friction;
		victim.motZ /= Friction;

		// extra vertical knockback from the height difference, only used for airborne victims
		double knockback = 0.0D;

		// Includes the height difference, so the push shrinks with height: deltaX=3, deltaZ=0,
		// deltaY=4 gives 5, and motX drops by 0.6 × Horizontal.
		double magnitude = RandomKB.UseTrigonometry() ? 0.0D : Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);

		if (isDistanceKBEnabled && !victim.onGround) {
			double verticalDistance;

			// When the attacker is higher, their fall distance is taken off the height gap, so an
			// attacker 3 blocks up with fallDistance 1 gives 2. Otherwise the raw gap, zero or
			// negative, is used.
			if (deltaY > 0.0D) {
				verticalDistance = attacker.locY - attacker.fallDistance;
				verticalDistance -= victim.locY;

			} else {
				verticalDistance = deltaY;
			}

			// Scales to the sine of the elevation angle, between -1 and 1: deltaX=3, deltaZ=0,
			// verticalDistance=4 gives 0.8 before dividing by DistanceKBFriction.
			verticalDistance /= Math.sqrt(deltaX * deltaX + verticalDistance * verticalDistance + deltaZ * deltaZ);
			knockback += verticalDistance;
			knockback /= DistanceKBFriction;
		}

		final double Horizontal = RandomKB.getHorizontal();
		final double ExtraHorizontal = RandomKB.getExtraHorizontal();
		double Vertical = RandomKB.getVertical();
		final double ExtraVertical = RandomKB.getExtraVertical();
		final double KnockbackReductionHorizontal = RandomKB.getHorizontalKnockbackReduction();
		final double KnockbackReductionVertical = RandomKB.getVerticalKnockbackReduction();
		final double VerticalLimit = RandomKB.getVerticalLimit();

		if (!victim.onGround && RandomKB.airKnockback()) {
			Vertical = RandomKB.getAirVertical();
		}

		// In trigonometry mode, g receives a vector based on the attacker's yaw (-sin and cos,
		// times Horizontal), and magnitude stays 0 and unused. Otherwise the push points from the
		// attacker to the victim; for example, yaw 90 gives -Horizontal on X and about 0 on Z.
		if (RandomKB.UseTrigonometry()) {
			victim.g(-Math.sin(attacker.yaw * Math.PI / 180.0) * Horizontal, 0.0D,
					Math.cos(attacker.yaw * Math.PI / 180.0) * Horizontal);
		} else {
			victim.motX -= deltaX / magnitude * Horizontal;
			victim.motZ -= deltaZ / magnitude * Horizontal;
		}

		victim.motY += knockback;
		victim.motY += Vertical;

		// The cap applies to the total: damped motY 0.1 plus knockback 0.2 plus Vertical 0.4 gives
		// 0.7, which is cut to a VerticalLimit of 0.4.
		if (victim.motY > VerticalLimit) {
			victim.motY = VerticalLimit;
		}

		if (RandomKB.DeltaKnockback()) {
			final double[] delta = { victim.motX - oldMotX, victim.motY - oldMotY, victim.motZ - oldMotZ };

			victim.motX = oldMotX + delta[0];
			victim.motY = oldMotY + delta[1];
			victim.motZ = oldMotZ + delta[2];
		}

		short knockbackLevel = (short) attacker.getBukkitEntity().getItemInHand().getEnchantmentLevel(Enchantment.KNOCKBACK);

		// A sprinting attacker counts as one extra level, so an unenchanted sprint hit reaches
		// level 1.
		if (attacker.isSprinting()) {
			knockbackLevel++;
		}

		final boolean sprintStatus = SprintMap.get(victim.getUniqueID()) != null
				? SprintMap.get(victim.getUniqueID()).booleanValue()
				: false;
		int conditionBits = 0;

		if (sprintStatus) {
			conditionBits |= 256;
		}
		if (RandomKB.KnockbackReductionOnAllKB()) {
			conditionBits |= 512;
		}
		// This works out to !sprintStatus || KnockbackReductionOnAllKB. A victim without the flag
		// always qualifies, while a flagged victim qualifies only with that setting on.
		final boolean condition = (conditionBits & 0x100) > 0 ? (conditionBits & 0x200) > 0 : true;

		// Passes g a vector along the attacker's yaw of length level × ExtraHorizontal, plus
		// ExtraVertical. Level 2 with ExtraHorizontal 0.5 gives length 1.0.
		if (knockbackLevel > 0 && condition) {
			victim.g(-Math.sin(attacker.yaw * Math.PI / 180.0) * knockbackLevel * ExtraHorizontal, ExtraVertical,
					Math.cos(attacker.yaw * Math.PI / 180.0) * knockbackLevel * ExtraHorizontal);

			// Without better sprint detection, the attacker's own motion is scaled by the
			// reduction factors, with vertical motion scaled only while rising. Sprinting is then
			// cleared in either case.
			if (!bettersprint) {
				attacker.motX *= KnockbackReductionHorizontal;

				if (attacker.motY > 0D) {
					attacker.motY *= KnockbackReductionVertical;
				}

				attacker.motZ *= KnockbackReductionHorizontal;
			}

			attacker.setSprinting(false);
		}

		// A victim flagged as sprinting has the whole computed motion scaled down. When
		// BetterSprintStatusReset is on, the flag is cleared until that player's next attack sets
		// it.
		if (sprintStatus) {
			victim.motX *= KnockbackReductionHorizontal;
			victim.motY *= KnockbackReductionVertical;
			victim.motZ *= KnockbackReductionHorizontal;

			if(RandomKB.BetterSprintStatusReset()) {
			SprintMap.put(victim.getUniqueID(), false);
			}
		}

		victim.playerConnection.sendPacket(new PacketPlayOutEntityVelocity(victim));

		// Unless NoOldVelocity is set, the server-side motion goes back to its pre-hit value once
		// the packet is sent.
		if (!RandomKB.NoOldVelocity()) {
		victim.motX = oldMotX;
		victim.motY = oldMotY;
		victim.motZ = oldMotZ;
		}
	}
}
