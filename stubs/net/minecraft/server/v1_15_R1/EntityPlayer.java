// Stand-in for the 1.15 server's internal player entity: the members of v1_14_R1's under the same names.
package net.minecraft.server.v1_15_R1;

public class EntityPlayer extends net.minecraft.server.v1_14_R1.EntityPlayer {
}
