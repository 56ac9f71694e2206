/*
 * Applies custom player-versus-player knockback: a MONITOR-priority damage listener computes the
 * victim's new velocity from RandomKB settings read on every hit, sends it straight to the
 * victim's client, then by default restores the server-side motion. A static map keyed by player
 * UUID, seeded false on join and cleared on quit, stores whether a player was sprinting when they
 * last hit someone; that flag later decides whether knockback they receive is reduced. The
 * velocity listener catches attack-caused velocity changes, cancels them and re-fires a fresh
 * event with the same vector.
 */
package eu.fenratra.pvp.v1_12_R1;

import eu.fenratra.pvp.RandomKB;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_12_R1.EntityPlayer;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityVelocity;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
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

public class KnockbackEvent implements Listener {
    /**
     * Static, so shared by every instance; the value is the sprint flag stored when that player
     * last attacked, and a missing key is read as false by the damage handler.
     */
    private static final Map<UUID, Boolean> SprintMap = new HashMap<>();

    @EventHandler
    public void onPlayerJoinEvent(PlayerJoinEvent event) {
        SprintMap.put(event.getPlayer().getUniqueId(), false);
    }

    @EventHandler
    public void onPlayerQuitEvent(PlayerQuitEvent event) {
        SprintMap.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerVelocityEvent(PlayerVelocityEvent event) {
        if (event.isCancelled()) {
            return;
        }

        Player player = event.getPlayer();
        EntityDamageEvent dmgEvent = player.getLastDamageCause();
        if (dmgEvent == null) {
            return;
        }
        DamageCause dmgCause = dmgEvent.getCause();
        // only handle velocity changes caused by an entity attack
        if (dmgCause != DamageCause.ENTITY_ATTACK) {
            return;
        }

        EntityPlayer entity = ((CraftPlayer) player).getHandle();
        // The flag is cleared before the event is re-fired, so when this handler sees the new
        // event the branch is skipped instead of recursing.
        if (entity.velocityChanged) {
            entity.velocityChanged = false;
            event.setCancelled(true);
            // Unless NoOldVelocity is set, the event's vector is copied into the server-side
            // motion, which the damage handler otherwise leaves at its pre-hit values.
            if (!RandomKB.NoOldVelocity()) {
                entity.motX = event.getVelocity().getX();
                entity.motY = event.getVelocity().getY();
                entity.motZ = event.getVelocity().getZ();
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

        // No knockback if the victim is blocking
        if (event.getDamage(DamageModifier.BLOCKING) != 0.0D) {
            return;
        }

        EntityPlayer victim = ((CraftPlayer) event.getEntity()).getHandle();
        EntityPlayer attacker = ((CraftPlayer) event.getDamager()).getHandle();
        boolean bettersprint = RandomKB.BetterSprintDetectionEnabled();
        // Skips hits during the first half of the invulnerability window; with a maximum of 20
        // ticks, any hit with noDamageTicks above 10 returns here before the sprint map is
        // touched.
        if (victim.noDamageTicks > victim.maxNoDamageTicks / 2.0D) {
            return;
        }

        // Records the attacker's sprint state for when this attacker is hit later; while better
        // sprint detection is off the stored flag is false, so received-knockback reduction does
        // not apply.
        if (bettersprint) {
            SprintMap.put(attacker.getUniqueID(), attacker.isSprinting());
        } else {
            SprintMap.put(attacker.getUniqueID(), false);
        }

        double deltaX = attacker.locX - victim.locX;
        double deltaZ;
        // When the players stand under 0.01 blocks apart horizontally, random offsets in (-0.01,
        // 0.01) are drawn until the squared length reaches 0.0001, so the later division by
        // magnitude never sees zero.
        for (deltaZ = attacker.locZ - victim.locZ; deltaX * deltaX + deltaZ * deltaZ < 0.0001D; deltaZ = (Math.random() - Math.random()) * 0.01D) {
            deltaX = (Math.random() - Math.random()) * 0.01D;
        }

        double deltaY = attacker.locY - victim.locY;
        double DistanceKBFriction = RandomKB.getDistanceKBFriction();
        boolean isDistanceKBEnabled = RandomKB.isDistanceKBEnabled();
        double Friction = RandomKB.getFriction();
        double oldMotX = victim.motX;
        double oldMotY = victim.motY;
        double oldMotZ = victim.motZ;
        // Damps the victim's existing motion before knockback is added; a Friction of 2 halves it.
        victim.motX /= Friction;
        victim.motY /= Friction;
        victim.motZ /= Friction;
        double distanceKbOffset = 0;
        double magnitude = RandomKB.UseTrigonometry() ? 0 : Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
        if (isDistanceKBEnabled && !victim.onGround) {
            if (deltaY > 0.0f)
                //如果从高处向低处打
                //这里控制距离击退
                distanceKbOffset = attacker.locY - attacker.fallDistance - victim.locY;
            else distanceKbOffset = deltaY;
            // Divides the height difference by the distance it spans, giving a value between -1
            // and 1, then by DistanceKBFriction; for dx 3, dz 0 and an offset of 4 this is 4 / 5 =
            // 0.8, or 0.4 with a friction of 2.
            distanceKbOffset = distanceKbOffset / Math.sqrt(deltaX * deltaX + distanceKbOffset * distanceKbOffset + deltaZ * deltaZ) / DistanceKBFriction;
        }
        double Horizontal = RandomKB.getHorizontal();
        double ExtraHorizontal = RandomKB.getExtraHorizontal();
        double Vertical = RandomKB.getVertical();
        double ExtraVertical = RandomKB.getExtraVertical();
        double KnockbackReductionHorizontal = RandomKB.getHorizontalKnockbackReduction();
        double KnockbackReductionVertical = RandomKB.getVerticalKnockbackReduction();
        double VerticalLimit = RandomKB.getVerticalLimit();

        if (!victim.onGround && RandomKB.airKnockback()) {
            Vertical = RandomKB.getAirVertical();
        }
        // Trigonometry mode passes a vector built from the attacker's yaw to f; otherwise the
        // victim is pushed away along the normalized offset, e.g. dx 3, dy 0, dz 4 and Horizontal
        // 0.4 subtract 0.24 from motX and 0.32 from motZ.
        if (RandomKB.UseTrigonometry()) {
            victim.f(-Math.sin(attacker.yaw * Math.PI / 180.0D) *
                    Horizontal, 0.0D, Math.cos(attacker.yaw * Math.PI / 180.0D) * Horizontal);
        } else {
            victim.motX -= deltaX / magnitude * Horizontal;
            victim.motZ -= deltaZ / magnitude * Horizontal;
        }
        victim.motY += distanceKbOffset;
        victim.motY += Vertical;
        if (victim.motY > VerticalLimit) {
            victim.motY = VerticalLimit;
        }
        if (RandomKB.DeltaKnockback()) {
            double[] delta = new double[]{victim.motX - oldMotX, victim.motY - oldMotY, victim.motZ - oldMotZ};
            victim.motX = oldMotX + delta[0];
            victim.motY = oldMotY + delta[1];
            victim.motZ = oldMotZ + delta[2];
        }

        // The held item's Knockback enchantment level, plus one when sprinting, so a sprint hit
        // with a plain item gives level 1.
        short knockbackLevel = (short) attacker.getBukkitEntity().getItemInHand().getEnchantmentLevel(Enchantment.KNOCKBACK);
        if (attacker.isSprinting()) {
            knockbackLevel++;
        }

        // Looked up by the victim's UUID, so it reflects whether the victim was sprinting on their
        // own last hit.
        boolean sprintStatus = SprintMap.get(victim.getUniqueID()) != null ? SprintMap.get(victim.getUniqueID()) : false;
        int conditionBits = 0;
        if (sprintStatus) {
            conditionBits |= 0x100;
        }
        if (RandomKB.KnockbackReductionOnAllKB()) {
            conditionBits |= 0x200;
        }
        // True when the victim has no sprint flag; with the flag set, true only if reduction
        // applies to all knockback, so a flagged victim with that option off gets no extra
        // knockback.
        boolean condition =
                (conditionBits & 0x100) > 0 ?
                        (conditionBits & 0x200) > 0
                        : true;

        if (knockbackLevel > 0 && condition) {
            victim.f(-Math.sin(attacker.yaw * Math.PI / 180.0D) * knockbackLevel *
                    ExtraHorizontal, ExtraVertical,
                    Math.cos(attacker.yaw * Math.PI / 180.0D) *
                            knockbackLevel * ExtraHorizontal);

            // Without better sprint detection the attacker's own motion is scaled by the reduction
            // factors, the vertical one only while moving upward.
            if (!bettersprint) {
                attacker.motX *= KnockbackReductionHorizontal;
                if (attacker.motY > 0) {
                    attacker.motY *= KnockbackReductionVertical;
                }
                attacker.motZ *= KnockbackReductionHorizontal;
            }
            attacker.setSprinting(false);
        }

        // The optional reset limits the reduction to the first hit received after the flag was
        // stored.
        if (sprintStatus) {
            victim.motX *= KnockbackReductionHorizontal;
            victim.motY *= KnockbackReductionVertical;
            victim.motZ *= KnockbackReductionHorizontal;
            if (RandomKB.BetterSprintStatusReset()) {
                SprintMap.put(victim.getUniqueID(), false);
            }
        }

        victim.playerConnection.sendPacket(new PacketPlayOutEntityVelocity(victim));

        // Restoring the pre-hit values means only the victim's client received the new velocity.
        if (!RandomKB.NoOldVelocity()) {
            victim.motX = oldMotX;
            victim.motY = oldMotY;
            victim.motZ = oldMotZ;
        }
    }
}
