// Stand-in for the 1.10 server's internal player entity: the members of v1_9_R2's under the same names.
package net.minecraft.server.v1_10_R1;

public class EntityPlayer extends net.minecraft.server.v1_9_R2.EntityPlayer {
}
