// Stand-in for CraftBukkit 1.19's CraftVector: the same conversions as the 1.14 stand-in.
package org.bukkit.craftbukkit.v1_19_R1.util;

public class CraftVector extends org.bukkit.craftbukkit.v1_14_R1.util.CraftVector {
}
