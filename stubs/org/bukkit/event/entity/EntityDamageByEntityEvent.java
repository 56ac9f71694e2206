// Stand-in for the Bukkit API's EntityDamageByEntityEvent: damage one entity deals another.
package org.bukkit.event.entity;

import java.util.Map;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

	private final Entity damager;

	public EntityDamageByEntityEvent(Entity damager, Entity entity, DamageCause cause, Map<DamageModifier, Double> modifiers) {
		super(entity, cause, modifiers);
		this.damager = damager;
	}

	public Entity getDamager() {
		return damager;
	}
}
