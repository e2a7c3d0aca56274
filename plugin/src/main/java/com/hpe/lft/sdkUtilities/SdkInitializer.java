package com.hpe.lft.sdkUtilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Points the SDK at the test runtime engine, once it is seen to answer at the address.
 */
public class SdkInitializer {

	private static final int CONNECT_TIMEOUT_MILLISECONDS = 3000;
	private static String serverAddress;

	public void init(String serverAddress) throws IOException {
		connect(serverAddress).close();
		SdkInitializer.serverAddress = serverAddress;
	}

	/**
	 * A new connection to the engine that init last reached.
	 */
	public static Socket connect() throws IOException {
		if (serverAddress == null) {
			throw new IOException("The SDK is not initialized");
		}
		return connect(serverAddress);
	}

	private static Socket connect(String address) throws IOException {
		int colon = address.lastIndexOf(':');
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT_MILLISECONDS);
		return socket;
	}
}
