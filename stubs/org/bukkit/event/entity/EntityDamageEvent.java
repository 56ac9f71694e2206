// Stand-in for the Bukkit API's EntityDamageEvent: an entity takes damage of a cause, made up of
// modifiers (BASE, BLOCKING); cancellable.
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * DamageCause and DamageModifier have two constants each, far fewer than Bukkit's, and there is no
 * total or final damage.
 */
public class EntityDamageEvent extends Event {

	public enum DamageCause {
		ENTITY_ATTACK, FALL
	}

	public enum DamageModifier {
		BASE, BLOCKING
	}

	private final Entity entity;
	private final DamageCause cause;
	private final Map<DamageModifier, Double> modifiers;
	private boolean cancelled;

	public EntityDamageEvent(Entity entity, DamageCause cause, Map<DamageModifier, Double> modifiers) {
		this.entity = entity;
		this.cause = cause;
		this.modifiers = new EnumMap<>(modifiers);
	}

	public Entity getEntity() {
		return entity;
	}

	public DamageCause getCause() {
		return cause;
	}

	public double getDamage(DamageModifier modifier) {
		return modifiers.getOrDefault(modifier, 0.0);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
