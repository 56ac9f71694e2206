// Stand-in for the server's internal connection to one player's client: it keeps every velocity packet
// delivered to the client. sendPacket is the name up to 1.17, a the name from 1.18.
package net.minecraft.server.v1_8_R3;

import java.util.ArrayList;
import java.util.List;

public class PlayerConnection {

	public final List<PacketPlayOutEntityVelocity> received = new ArrayList<>();

	public void sendPacket(PacketPlayOutEntityVelocity packet) {
		received.add(packet);
	}

	public void a(PacketPlayOutEntityVelocity packet) {
		sendPacket(packet);
	}
}
