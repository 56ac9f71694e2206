// Stand-in for the Bukkit API's ConsoleCommandSender: the server console, which has every permission and
// keeps the messages it is sent until they are read.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class ConsoleCommandSender implements CommandSender {

	public final List<String> messages = new ArrayList<>();

	@Override
	public void sendMessage(String message) {
		messages.add(message);
	}

	@Override
	public boolean hasPermission(String name) {
		return true;
	}
}
