/*
 * Gives the same configurable player knockback for this server build, calling the handle methods f
 * and de where the other build calls g, n and da. A hit between players computes a push from the
 * positions or the attacker's yaw, plus enchantment and sprint extras and sprint reductions, and
 * sends it to the victim's client as a velocity packet. The velocity handler cancels an
 * attack-caused event whose handle D flag is set and raises a replacement with the same vector.
 * SprintMap is static and shared: join adds a false entry, quit removes it, and each handled hit
 * rewrites the attacker's entry.
 */
package eu.fenratra.pvp.v1_19_R1;

import eu.fenratra.pvp.RandomKB;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R1.util.CraftVector;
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
import org.bukkit.util.Vector;

public class KnockbackEvent implements Listener {

    /**
     * A UUID with no entry counts as not sprinting when a hit is handled.
     */
    private final static Map<UUID, Boolean> SprintMap = new HashMap<>();

    @EventHandler
    public void onPlayerJoinEvent(PlayerJoinEvent event){
        // Seeding false here means the first hit on a new player finds an entry.
        SprintMap.put(event.getPlayer().getUniqueId(), false);
    }

    @EventHandler
    public void onPlayerQuitEvent(PlayerQuitEvent event){
        // Removing the entry on quit stops the static map from growing across sessions.
        SprintMap.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerVelocityEvent(PlayerVelocityEvent event) {
        // Events cancelled by other listeners are left untouched.
        if (!event.isCancelled()) {
            Player player = event.getPlayer();

            EntityDamageEvent dmgEvent = player.getLastDamageCause();

            if (dmgEvent == null) {
                return;
            }

            EntityDamageEvent.DamageCause dmgCause = dmgEvent.getCause();

            // Velocity from any cause other than an entity attack passes through unchanged.
            if (dmgCause != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
                return;
            }

            EntityPlayer entity = ((CraftPlayer) player).getHandle();

            // Clearing D before raising the replacement means that when the replacement reaches
            // this handler it misses this branch, so there is no endless loop.
            if (entity.D) {
                entity.D = false;

                event.setCancelled(true);

                if (!RandomKB.NoOldVelocity()) {
                    entity.f(CraftVector.toNMS(event.getVelocity()));
                }

                // Because the original is cancelled, a copy carrying the same vector is sent to
                // all listeners through the plugin manager.
                PlayerVelocityEvent newEvent = new PlayerVelocityEvent(player, event.getVelocity());
                Bukkit.getServer().getPluginManager().callEvent(newEvent);


            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player) || !(event.getDamager() instanceof Player) || event.isCancelled()) return;
        Player victim = (Player)event.getEntity();
        Player attacker = (Player)event.getDamager();
        // Hits during the first half of the victim's immunity window produce no knockback; with a
        // maximum of 20 ticks, that is any hit while more than 10 remain.
        if (victim.getNoDamageTicks() > victim.getMaximumNoDamageTicks() / 2.0) {

            return;
        }
        if (event.getDamage(EntityDamageEvent.DamageModifier.BLOCKING) != 0.0) {

            return;
        }
        double resistanceScale = 1.0D;
        // For example, a resistance of 0.25 leaves a scale of 0.75 on both the horizontal and
        // vertical base values.
        if (RandomKB.KnockbackResistanceEnabled()) {
            resistanceScale -= victim.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE).getValue();
        }
        EntityPlayer NMS_attacker = ((CraftPlayer)attacker).getHandle();

        EntityPlayer NMS_victim = ((CraftPlayer)victim).getHandle();
        boolean bettersprint = RandomKB.BetterSprintDetectionEnabled();
        // With better detection the attacker's live sprint state is recorded; without it, the
        // stored flag is always false.
        if (bettersprint) {
            SprintMap.put(attacker.getUniqueId(), attacker.isSprinting());
        } else {
            SprintMap.put(attacker.getUniqueId(), false);
        }

        double deltaX = attacker.getLocation().getX() - victim.getLocation().getX();
        double deltaZ = attacker.getLocation().getZ() - victim.getLocation().getZ();
        // Pick a small random direction when both players stand on (almost) the same spot
        for (; deltaX * deltaX + deltaZ * deltaZ < 1.0E-4D; deltaZ = (Math.random() - Math.random()) * 0.01D) deltaX = (Math.random() - Math.random()) * 0.01D;
        double deltaY = attacker.getLocation().getY() - victim.getLocation().getY();
        double DistanceKBFriction = RandomKB.getDistanceKBFriction();
        boolean isDistanceKBEnabled = RandomKB.isDistanceKBEnabled();
        double Friction = RandomKB.getFriction();
        Vector oldVelocity = victim.getVelocity();
        double distanceTerm = 0.0D;
        // The distance term only applies while the victim is airborne. It uses the height gap,
        // minus the attacker's fall distance when the attacker is higher, divided by the 3D length
        // and DistanceKBFriction: a term of 4 over length 5 with friction 2 gives 0.4.
        if (isDistanceKBEnabled && (!victim.isOnGround())) {
            if (deltaY > 0.0D) {
                distanceTerm = attacker.getLocation().getY() - attacker.getFallDistance() - victim.getLocation().getY();
            }
            else
            {
                distanceTerm = deltaY;
            }
            distanceTerm = distanceTerm / Math.sqrt(deltaX * deltaX + distanceTerm * distanceTerm + deltaZ * deltaZ) / DistanceKBFriction;
        }

        double Horizontal = RandomKB.getHorizontal() * resistanceScale;
        double ExtraHorizontal = RandomKB.getExtraHorizontal();
        double Vertical = RandomKB.getVertical();
        double ExtraVertical = RandomKB.getExtraVertical();
        double KnockbackReductionHorizontal = RandomKB.getHorizontalKnockbackReduction();
        double KnockbackReductionVertical = RandomKB.getVerticalKnockbackReduction();
        double VerticalLimit = RandomKB.getVerticalLimit();
        if ((!victim.isOnGround()) && RandomKB.airKnockback()) {
            Vertical = RandomKB.getAirVertical();
        }
        Vertical *= resistanceScale;

        Vector velocity = new Vector(deltaX, deltaY, deltaZ);

        if (RandomKB.UseTrigonometry()) {
            velocity.copy(new Vector(-Math.sin(attacker.getEyeLocation().getYaw() * Math.PI / 180.0D) * Horizontal, 0, Math.cos(attacker.getEyeLocation().getYaw() * Math.PI / 180.0D) * Horizontal));
        } else
        {
            // The normalized offset has its X and Z scaled by Horizontal; a flat offset of (3, 0,
            // 4) becomes (0.6, 0, 0.8) times Horizontal.
            velocity.normalize().multiply(new Vector(Horizontal, 1, Horizontal));
        }
        // Subtracting the offset push moves the victim away from the attacker, while the yaw push
        // is added. The vertical sum of old Y over Friction, distance term and Vertical is capped
        // at VerticalLimit.
        NMS_victim.f(oldVelocity.getX() / Friction - (RandomKB.UseTrigonometry() ? -velocity.getX() : velocity.getX()),
                Math.min(VerticalLimit, oldVelocity.getY() / Friction + distanceTerm + Vertical), oldVelocity.getZ() / Friction -
                        (RandomKB.UseTrigonometry() ? -velocity.getZ() : velocity.getZ()));
        // Velocity is reloaded from the handle's de vector after the f call, so the later steps
        // build on it.
        velocity.copy(CraftVector.toBukkit(NMS_victim.de()));
        if (RandomKB.DeltaKnockback()) {
            Vector delta = velocity.clone().subtract(oldVelocity);
            velocity.copy(oldVelocity.clone().add(delta));
        }
        NMS_victim.f(CraftVector.toNMS(velocity));

        // The held item's Knockback level plus one for sprinting: level 1 unsprinting gives 1, and
        // no enchant while sprinting also gives 1.
        short knockbackLevel = (short)attacker.getItemInHand().getEnchantmentLevel(Enchantment.KNOCKBACK);
        if (attacker.isSprinting()) {
            knockbackLevel++;
        }
        boolean sprintStatus = (SprintMap.get(victim.getUniqueId()) != null) && (SprintMap.get(victim.getUniqueId()));
        int conditionBits = 0;
        if (sprintStatus) {
            conditionBits |= 0x100;
        }
        if (RandomKB.KnockbackReductionOnAllKB()) {
            conditionBits |= 0x200;
        }
        // Extra knockback applies unless the victim is sprint-flagged without reduction on all knockback
        boolean condition = (conditionBits & 0x100) > 0 ? (conditionBits & 0x200) > 0 : true;
        // The extra push scales the yaw direction by knockbackLevel times ExtraHorizontal and adds
        // ExtraVertical. Without better detection the attacker's vector is scaled by the
        // reductions, with vertical reduction only while the c field of its de vector is above
        // zero.
        if ((knockbackLevel > 0) && (condition)) {
            NMS_victim.f(NMS_victim.de().b(-Math.sin(attacker.getEyeLocation().getYaw() * Math.PI / 180.0D) * knockbackLevel *
                            ExtraHorizontal, ExtraVertical,
                    Math.cos(attacker.getEyeLocation().getYaw() * Math.PI / 180.0D) * knockbackLevel * ExtraHorizontal));
            if (!bettersprint){
                double reductionVer = NMS_attacker.de().c > 0 ? KnockbackReductionVertical : 1.0D;
                NMS_attacker.f(NMS_attacker.de().d(KnockbackReductionHorizontal, reductionVer, KnockbackReductionHorizontal));
            }
            // Sprinting is dropped after an extra push, so the next hit adds the sprint level only
            // if the attacker sprints again.
            attacker.setSprinting(false);
        }
        // A victim whose flag is set is scaled by both reduction factors, and the flag is cleared
        // only when BetterSprintStatusReset is on.
        if (sprintStatus) {
            NMS_victim.f(NMS_victim.de().d(KnockbackReductionHorizontal, KnockbackReductionVertical, KnockbackReductionHorizontal));
            if (RandomKB.BetterSprintStatusReset()){
                SprintMap.put(victim.getUniqueId(), false);
            }
        }
        // Send the computed velocity to the victim's client, then optionally restore the old server-side velocity
        NMS_victim.b.a(new PacketPlayOutEntityVelocity(NMS_victim));
        if (!RandomKB.NoOldVelocity()) {
            NMS_victim.f(CraftVector.toNMS(oldVelocity));
        }
    }
}
