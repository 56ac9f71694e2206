// Stand-in for the 1.12 server's internal player entity: the members of v1_11_R1's under the same names.
package net.minecraft.server.v1_12_R1;

public class EntityPlayer extends net.minecraft.server.v1_11_R1.EntityPlayer {
}
