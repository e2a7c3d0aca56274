package com.hpe.lft.commonUtilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class CommunicationHelper {

	/**
	 * The first port from the given one on that nothing on this machine listens; -1 when there is
	 * none.
	 */
	public static int findFreePort(int from) {
		for (int port = from; port <= 65535; port++) {
			try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
				return port;
			} catch (IOException e) {
				// taken, try the next one
			}
		}
		return -1;
	}
}
