/*
 * Takes over knockback for melee hits between players, computing the victim's velocity from
 * settings exposed by RandomKB instead of using the server's own value. The damage handler works
 * out the direction from the two positions or from the attacker's yaw. It adds a vertical part,
 * capped by VerticalLimit, plus enchantment and sprint bonuses, and applies the reductions tied to
 * the victim's stored sprint flag. It sends the result in a velocity packet and then, unless
 * NoOldVelocity is on, sets the motion back to its pre-hit value. The velocity handler cancels the
 * server's velocity event that follows attack damage, and the static sprint map connects the two
 * handlers with the join and quit listeners.
 */
package eu.fenratra.pvp.v1_15_R1;

import eu.fenratra.pvp.RandomKB;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_15_R1.EntityPlayer;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityVelocity;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_15_R1.util.CraftVector;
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
     * Shared by all instances because it is static. Attacker entries are written on each processed
     * hit, while lookups use the victim's UUID.
     */
    private static final Map<UUID, Boolean> SprintMap = new HashMap<>(); // sprint map

    @EventHandler
    public void onPlayerJoinEvent(PlayerJoinEvent event){
        SprintMap.put(event.getPlayer().getUniqueId(), false); // puts player in sprint map
    }

    @EventHandler
    public void onPlayerQuitEvent(PlayerQuitEvent event){
        SprintMap.remove(event.getPlayer().getUniqueId()); // remove player from sprint map
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerVelocityEvent(PlayerVelocityEvent event){

        // Running at MONITOR, this handler sees cancellations made by every other priority.
        if(event.isCancelled()) {
            return;
        }

        Player player = event.getPlayer(); // gets player from event

        EntityDamageEvent dmgEvent = player.getLastDamageCause(); // gets last damage event of player

        if(dmgEvent == null) {
            return;
        }

        EntityDamageEvent.DamageCause dmgCause = dmgEvent.getCause();
        // Any other cause, or no recorded damage at all, leaves the server's velocity untouched.
        if(dmgCause != EntityDamageEvent.DamageCause.ENTITY_ATTACK) { // tests if player is hit by entity
            return;
        }

        EntityPlayer entity = ((CraftPlayer) player).getHandle(); // gets entity player

        // Clearing the flag first means the event fired below re-enters this handler without
        // taking the branch again.
        if(entity.velocityChanged) {

            entity.velocityChanged = false;
            event.setCancelled(true); // cancels velocity event

            if(!RandomKB.NoOldVelocity()){
                // Controlled by the same NoOldVelocity setting that decides whether the damage
                // handler restores the pre-hit motion.
                entity.setMot(CraftVector.toNMS(event.getVelocity()));
            }

            PlayerVelocityEvent newEvent = new PlayerVelocityEvent(player, event.getVelocity());
            Bukkit.getServer().getPluginManager().callEvent(newEvent); // fires a new event for other plugins that use velocity
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent event){

        // Only uncancelled hits where both the damaged and the damaging entity are players are
        // handled.
        if(!(event.getEntity() instanceof Player && event.getDamager() instanceof Player) || event.isCancelled()) {
            return;
        }

        // blocked with shield, axe etc. dont need to be recalculated
        if(event.getDamage(EntityDamageEvent.DamageModifier.BLOCKING) != 0) {
            return;
        }

        Player victim = (Player) event.getEntity();

        Player attacker = (Player) event.getDamager();

        // Example: with a maximum of 20 ticks, a remaining count above 10.0 returns early and
        // leaves the server's knockback in place.
        if(victim.getNoDamageTicks() > (victim.getMaximumNoDamageTicks()/2.0)) { // tests if player is in I-Frames window
            return;
        }

        EntityPlayer NMS_attacker = ((CraftPlayer) attacker).getHandle();

        EntityPlayer NMS_victim = ((CraftPlayer) victim).getHandle();

        boolean bettersprint = RandomKB.BetterSprintDetectionEnabled();

        if(bettersprint){
            // Because the victim's entry is what is read later, a player's flag reflects their own
            // last attack.
            SprintMap.put(attacker.getUniqueId(), attacker.isSprinting()); // updates attacker sprint status
        }else{
            SprintMap.put(attacker.getUniqueId(), false); // set to false
        }

        double dx = attacker.getLocation().getX() - victim.getLocation().getX(); // attacker location minus
                                                                                 // victim location gives the direction
        double dz = attacker.getLocation().getZ() - victim.getLocation().getZ();

        while (dx * dx + dz * dz < 0.0001D) { // avoids a zero-length direction by picking a small random one
            // The random terms lie in (-0.01, 0.01), and new values are drawn until their squared
            // length reaches 0.0001.
            dx = ((Math.random() - Math.random()) * 0.01D);
            dz = ((Math.random() - Math.random()) * 0.01D);
        }

        double dy = attacker.getLocation().getY() - victim.getLocation().getY();

        double DistanceKBFriction = RandomKB.getDistanceKBFriction(); // used for distance knockback

        boolean isDistanceKBEnabled = RandomKB.isDistanceKBEnabled();

        double Friction = RandomKB.getFriction();

        Vector oldVelocity = victim.getVelocity();

        double distanceFactor = 0.0;

        if(isDistanceKBEnabled && !(victim.isOnGround())){ // only applies to airborne victims

            if(dy > 0){ // uses attacker height before falling
                distanceFactor = (attacker.getLocation().getY() - attacker.getFallDistance()) - victim.getLocation().getY();
            }else{
                distanceFactor = dy;
            }

            // Example: dx=3, dz=0 and a raw value of 4 give 4/sqrt(9+16+0) = 0.8 before dividing
            // by DistanceKBFriction.
            distanceFactor = ((distanceFactor / Math.sqrt((dx * dx) + (distanceFactor * distanceFactor) + (dz * dz))) / DistanceKBFriction);
        }

        double Horizontal = RandomKB.getHorizontal();

        double ExtraHorizontal = RandomKB.getExtraHorizontal();

        double Vertical = RandomKB.getVertical();

        double ExtraVertical = RandomKB.getExtraVertical();

        double KnockbackReductionHorizontal = RandomKB.getHorizontalKnockbackReduction();

        double KnockbackReductionVertical = RandomKB.getVerticalKnockbackReduction();

        double VerticalLimit = RandomKB.getVerticalLimit();

        // When airborne and the setting is on, the air value replaces the normal vertical amount.
        if(!victim.isOnGround() && RandomKB.airKnockback()){ // determines if player is in the air
            Vertical = RandomKB.getAirVertical();
        }

        Vector velocity = new Vector(dx, dy, dz);

        if(RandomKB.UseTrigonometry()) { // direction from attacker's yaw instead of positions

            velocity.copy(new Vector(-Math.sin(attacker.getEyeLocation().getYaw() * (Math.PI / 180.0)) * Horizontal,
                    0,
                    (Math.cos(attacker.getEyeLocation().getYaw() * (Math.PI / 180.0)) * Horizontal)));

        }else{
            // dy takes part in the normalisation, which shrinks the horizontal parts on height
            // gaps. Example: dx=3, dy=4, dz=0 gives an X of 0.6 times Horizontal.
            velocity.normalize().multiply(new Vector(Horizontal, 1, Horizontal));
        }

        // Subtracting the attacker-ward direction pushes the victim away, while the yaw vector is
        // negated before subtraction and so is added. Example: old X 0, Friction 2, direction X
        // 0.4 gives a new X of -0.4.
        NMS_victim.setMot((oldVelocity.getX() / Friction) - (RandomKB.UseTrigonometry() ? -velocity.getX() : velocity.getX()),
                 Math.min(VerticalLimit, (oldVelocity.getY() / Friction) + distanceFactor + Vertical),
                         (oldVelocity.getZ() / Friction) - (RandomKB.UseTrigonometry() ? -velocity.getZ() : velocity.getZ()));

        velocity.copy(CraftVector.toBukkit(NMS_victim.getMot())); // updates velocity

        if(RandomKB.DeltaKnockback()){
            Vector delta = velocity.clone().subtract(oldVelocity);
            velocity.copy(oldVelocity.clone().add(delta));
        }

        NMS_victim.setMot(CraftVector.toNMS(velocity));

        // An empty hand or an item without the enchantment gives 0.
        short knockbackLevel = (short) attacker.getItemInHand().getEnchantmentLevel(Enchantment.KNOCKBACK); // gets knockback level

        if(attacker.isSprinting()){ // adds 1 knockback level to knockback level if sprinting.
            knockbackLevel += 1;
        }

        // Players with no entry, for example ones who have never attacked since joining, count as
        // not sprinting.
        boolean sprintStatus = SprintMap.get(victim.getUniqueId()) != null ? SprintMap.get(victim.getUniqueId()).booleanValue() : false;

        int conditionBits = 0; // bit flags for the conditions

        if(sprintStatus){
            conditionBits |= (1 << 8); // sets bit 8 to true
        }

        if(RandomKB.KnockbackReductionOnAllKB()){
            conditionBits |= (1 << 9); // sets bit 9 to true
        }

        // A false victim flag makes the condition true; a true flag requires
        // KnockbackReductionOnAllKB.
        boolean condition = (conditionBits & (1 << 8)) > 0 ? (conditionBits & (1 << 9)) > 0 : true; // check condition(s)

        if(knockbackLevel > 0 && condition) {

            NMS_victim.setMot(NMS_victim.getMot().add(
                    (-Math.sin(attacker.getEyeLocation().getYaw() * (Math.PI / 180.0)) * knockbackLevel * ExtraHorizontal),
                    ExtraVertical,
                    (Math.cos(attacker.getEyeLocation().getYaw() * (Math.PI / 180.0)) * knockbackLevel * ExtraHorizontal)
            ));

            if(!bettersprint){
                // The vertical factor is applied only while the attacker's Y motion is positive;
                // otherwise 1.0 leaves it unchanged.
                double reductionVer = NMS_attacker.getMot().y > 0.0 ? KnockbackReductionVertical : 1.0;

                NMS_attacker.setMot(NMS_attacker.getMot().d( // sprint reset
                        KnockbackReductionHorizontal,
                        reductionVer,
                        KnockbackReductionHorizontal
                ));
            }

            // Clears the attacker's sprint state after the bonus, so the next hit does not get the
            // +1 unless sprinting is set again.
            attacker.setSprinting(false);
        }
        if(sprintStatus){
            // Runs after any bonus push, so the reduction scales the full motion.
            NMS_victim.setMot(NMS_victim.getMot().d( // knockback reduction
                    KnockbackReductionHorizontal,
                    KnockbackReductionVertical,
                    KnockbackReductionHorizontal
            ));

            if (RandomKB.BetterSprintStatusReset()) { // BetterSprintstatusreset sets back to false if true
                SprintMap.put(victim.getUniqueId(), false); // simulates sprint packet
            }
        }

        // The packet uses the motion after all adjustments above.
        NMS_victim.playerConnection.sendPacket(new PacketPlayOutEntityVelocity(NMS_victim)); // sends velocity packet to player

        if(!RandomKB.NoOldVelocity()){
            // Puts the pre-hit motion back after the packet, so the server-side motion does not
            // carry the new knockback.
            NMS_victim.setMot(CraftVector.toNMS(oldVelocity));
        }

    }

}
