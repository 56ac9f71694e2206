// Stand-in for the 1.16 server's internal player entity: the members of v1_15_R1's under the same names.
package net.minecraft.server.v1_16_R3;

public class EntityPlayer extends net.minecraft.server.v1_15_R1.EntityPlayer {
}
