/*
 * Replaces the server's knockback for player-on-player melee hits with a velocity built from
 * settings read through RandomKB. The damage handler runs at MONITOR priority. It computes the
 * victim's new motion from positions or from the attacker's yaw, then adds enchantment and sprint
 * knockback and applies the sprint reductions. It sends the velocity packet itself and, unless
 * NoOldVelocity is on, restores the pre-hit motion. The velocity handler then cancels the server's
 * own velocity event for attack damage, and both handlers share a static per-player sprint flag
 * map that is filled on join and cleared on quit.
 */
package eu.fenratra.pvp.v1_14_R1;

import eu.fenratra.pvp.RandomKB;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_14_R1.EntityPlayer;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityVelocity;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_14_R1.util.CraftVector;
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
     * Static, so every instance of this listener shares it. Hits write the attacker's entry and
     * read the victim's entry, and a missing entry reads as false.
     */
    private static final Map<UUID, Boolean> SprintMap = new HashMap<>();

    @EventHandler
    public void onPlayerJoinEvent(PlayerJoinEvent event){
        // A newly joined player starts as not sprinting.
        SprintMap.put(event.getPlayer().getUniqueId(), false);
    }

    @EventHandler
    public void onPlayerQuitEvent(PlayerQuitEvent event){
        // Drops the entry so the map does not keep players who have left.
        SprintMap.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerVelocityEvent(PlayerVelocityEvent event){

        // MONITOR runs after other listeners, so a cancellation from any of them is respected
        // here.
        if(event.isCancelled()) {
            return;
        }

        Player player = event.getPlayer();

        EntityDamageEvent dmgEvent = player.getLastDamageCause();

        if(dmgEvent == null) {
            return;
        }

        EntityDamageEvent.DamageCause dmgCause = dmgEvent.getCause();
        // Only velocity following melee damage is taken over; velocity from any other last damage
        // cause keeps the server's behaviour.
        if(dmgCause != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            return;
        }

        EntityPlayer entity = ((CraftPlayer) player).getHandle();

        // The flag is cleared before callEvent, so when the fired event reaches this handler again
        // this branch is skipped and the handler does not recurse.
        if(entity.velocityChanged) {
            entity.velocityChanged = false;
            event.setCancelled(true);

            if(!RandomKB.NoOldVelocity()){
                // Applies only when NoOldVelocity is off, the same setting under which the damage
                // handler puts the pre-hit motion back after its packet.
                entity.setMot(CraftVector.toNMS(event.getVelocity()));
            }

            // The replacement event carries the same vector, and its outcome is not read
            // afterwards.
            PlayerVelocityEvent newEvent = new PlayerVelocityEvent(player, event.getVelocity());
            Bukkit.getServer().getPluginManager().callEvent(newEvent);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent event){

        // Only uncancelled hits where both sides are players are reworked.
        if(!(event.getEntity() instanceof Player && event.getDamager() instanceof Player) || event.isCancelled()) {
            return;
        }

        // blocked with shield, axe etc. dont need to be recalculated
        if(event.getDamage(EntityDamageEvent.DamageModifier.BLOCKING) != 0) {
            return;
        }

        Player victim = (Player) event.getEntity();

        Player attacker = (Player) event.getDamager();

        // Example: with a maximum of 20 ticks, a hit landing while 11 or more no-damage ticks
        // remain keeps the server's knockback.
        if(victim.getNoDamageTicks() > (victim.getMaximumNoDamageTicks()/2.0)) {
            return;
        }

        EntityPlayer NMS_attacker = ((CraftPlayer) attacker).getHandle();

        EntityPlayer NMS_victim = ((CraftPlayer) victim).getHandle();

        boolean bettersprint = RandomKB.BetterSprintDetectionEnabled();

        if(bettersprint){
            // The flag is later read back through the victim's UUID, so a player's stored state is
            // whatever was recorded when they last attacked, or the join default.
            SprintMap.put(attacker.getUniqueId(), attacker.isSprinting()); // updates attacker sprint status
        }else{
            SprintMap.put(attacker.getUniqueId(), false); // set to false
        }

        double dx = attacker.getLocation().getX() - victim.getLocation().getX();

        double dz = attacker.getLocation().getZ() - victim.getLocation().getZ();

        // avoids a zero-length direction by picking a small random one
        while (dx * dx + dz * dz < 0.0001D) {
            // Each component falls in (-0.01, 0.01), and the loop repeats until the squared length
            // reaches 0.0001.
            dx = ((Math.random() - Math.random()) * 0.01D);
            dz = ((Math.random() - Math.random()) * 0.01D);
        }

        double dy = attacker.getLocation().getY() - victim.getLocation().getY();

        double DistanceKBFriction = RandomKB.getDistanceKBFriction(); // used for distance knockback

        boolean isDistanceKBEnabled = RandomKB.isDistanceKBEnabled();

        double Friction = RandomKB.getFriction();

        Vector oldVelocity = victim.getVelocity();

        double distanceFactor = 0;

        // Example: dx=3, dz=0 and a raw factor of 4 give 4/5 = 0.8, divided by DistanceKBFriction,
        // which is then added to the vertical motion.
        if(isDistanceKBEnabled && !(victim.isOnGround())){

            if(dy > 0){
                // When the attacker is higher, their fall distance is subtracted first, so a
                // falling attacker counts from the height where the fall began.
                distanceFactor = (attacker.getLocation().getY() - attacker.getFallDistance()) - victim.getLocation().getY();
            }else{
                distanceFactor = dy;
            }

            distanceFactor = ((distanceFactor / Math.sqrt((dx * dx) + (distanceFactor * distanceFactor) + (dz * dz))) / DistanceKBFriction);
        }

        double Horizontal = RandomKB.getHorizontal();

        double ExtraHorizontal = RandomKB.getExtraHorizontal();

        double Vertical = RandomKB.getVertical();

        double ExtraVertical = RandomKB.getExtraVertical();

        double KnockbackReductionHorizontal = RandomKB.getHorizontalKnockbackReduction();

        double KnockbackReductionVertical = RandomKB.getVerticalKnockbackReduction();

        double VerticalLimit = RandomKB.getVerticalLimit();

        if(!victim.isOnGround() && RandomKB.airKnockback()){
            Vertical = RandomKB.getAirVertical();
        }

        Vector velocity = new Vector(dx, dy, dz);

        if(RandomKB.UseTrigonometry()) {

            velocity.copy(new Vector(-Math.sin(attacker.getEyeLocation().getYaw() * (Math.PI / 180.0)) * Horizontal,
                    0,
                    (Math.cos(attacker.getEyeLocation().getYaw() * (Math.PI / 180.0)) * Horizontal)));

        }else{
            // The normalisation includes dy, and Y is scaled by 1 but not used later. Example:
            // dx=3, dy=4, dz=0 gives (0.6, 0.8, 0), so X becomes 0.6 times Horizontal.
            velocity.normalize().multiply(new Vector(Horizontal, 1, Horizontal));
        }

        // In position mode the vector points toward the attacker and is subtracted, pushing the
        // victim away. In yaw mode it is negated and therefore added, pushing along the attacker's
        // facing. Old motion is divided by Friction, and Y is capped at VerticalLimit.
        NMS_victim.setMot((oldVelocity.getX() / Friction) - (RandomKB.UseTrigonometry() ? -velocity.getX() : velocity.getX()),
                 Math.min(VerticalLimit, (oldVelocity.getY() / Friction) + distanceFactor + Vertical),
                         (oldVelocity.getZ() / Friction) - (RandomKB.UseTrigonometry() ? -velocity.getZ() : velocity.getZ()));

        velocity.copy(CraftVector.toBukkit(NMS_victim.getMot()));

        if(RandomKB.DeltaKnockback()){
            Vector delta = velocity.clone().subtract(oldVelocity);
            velocity.copy(oldVelocity.clone().add(delta));
        }

        NMS_victim.setMot(CraftVector.toNMS(velocity));

        // Example: a Knockback II item plus sprinting gives level 3. Without either, the level is
        // 0 and the extra push is skipped.
        short knockbackLevel = (short) attacker.getItemInHand().getEnchantmentLevel(Enchantment.KNOCKBACK);

        if(attacker.isSprinting()){
            knockbackLevel += 1;
        }

        // Null-safe because the victim may have no entry in the map.
        boolean sprintStatus = SprintMap.get(victim.getUniqueId()) != null ? SprintMap.get(victim.getUniqueId()).booleanValue() : false;

        int conditionBits = 0;

        if(sprintStatus){
            conditionBits |= (1 << 8);
        }

        if(RandomKB.KnockbackReductionOnAllKB()){
            conditionBits |= (1 << 9);
        }

        // If the victim's flag is false, the condition is always true. If it is true, the
        // condition holds only when KnockbackReductionOnAllKB is set.
        boolean condition = (conditionBits & (1 << 8)) > 0 ? (conditionBits & (1 << 9)) > 0 : true;

        if(knockbackLevel > 0 && condition) {

            NMS_victim.setMot(NMS_victim.getMot().add(
                    (-Math.sin(attacker.getEyeLocation().getYaw() * (Math.PI / 180.0)) * knockbackLevel * ExtraHorizontal),
                    ExtraVertical,
                    (Math.cos(attacker.getEyeLocation().getYaw() * (Math.PI / 180.0)) * knockbackLevel * ExtraHorizontal)
            ));

            if(!bettersprint){
                // The vertical reduction applies only while the attacker is moving upward;
                // otherwise 1.0 is used.
                double reductionVer = NMS_attacker.getMot().y > 0.0 ? KnockbackReductionVertical : 1.0;

                NMS_attacker.setMot(NMS_attacker.getMot().d(
                        KnockbackReductionHorizontal,
                        reductionVer,
                        KnockbackReductionHorizontal
                ));
            }

            attacker.setSprinting(false);
        }
        // Applied after the extra push, so a victim flagged as sprinting has the whole motion
        // reduced.
        if(sprintStatus){
            NMS_victim.setMot(NMS_victim.getMot().d(
                    KnockbackReductionHorizontal,
                    KnockbackReductionVertical,
                    KnockbackReductionHorizontal
            ));

            if (RandomKB.BetterSprintStatusReset()) {
                SprintMap.put(victim.getUniqueId(), false); // simulates sprint packet
            }
        }

        // The packet is built from the victim's motion as it stands at this point, after every
        // step above.
        NMS_victim.playerConnection.sendPacket(new PacketPlayOutEntityVelocity(NMS_victim));

        if(!RandomKB.NoOldVelocity()){
            NMS_victim.setMot(CraftVector.toNMS(oldVelocity));
        }

    }

}
