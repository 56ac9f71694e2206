// Stand-in for the Bukkit API's AttributeInstance: an attribute's value on one entity, with no modifiers.
package org.bukkit.attribute;

public class AttributeInstance {

	private double value;

	public void setBaseValue(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}
}
