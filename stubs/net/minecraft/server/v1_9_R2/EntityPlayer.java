// Stand-in for the 1.9 server's internal player entity: the members of v1_8_R3's under the same names.
package net.minecraft.server.v1_9_R2;

public class EntityPlayer extends net.minecraft.server.v1_8_R3.EntityPlayer {
}
