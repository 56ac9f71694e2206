// Stand-in for the Bukkit API's Entity: what the plugin reads of any entity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;

public interface Entity {

	UUID getUniqueId();

	Location getLocation();

	Vector getVelocity();

	boolean isOnGround();

	float getFallDistance();

	EntityDamageEvent getLastDamageCause();

	void setLastDamageCause(EntityDamageEvent event);
}
