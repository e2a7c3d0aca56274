/*
 * Stand-in for the object spy program that SpyService starts (the real one is not to be had here).
 * It takes the same arguments: on Linux and Mac the port to serve the application model on; on
 * Windows the class name, the pipe name and the engine's address. It listens on this machine at
 * the port and ends when a line "close" comes in there. With the Windows arguments it serves no
 * pipe (Java makes none) and runs until it is ended.
 *
 * Run: java stubs/spy/Spy.java 12000
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Spy {

	public static void main(String[] args) throws IOException, InterruptedException {
		System.out.println("spy: started with " + String.join(" ", args));
		if (args.length != 1) {
			Thread.sleep(Long.MAX_VALUE);
		} else {
			try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress())) {
				while (true) {
					Socket client = server.accept();
					new Thread(() -> closeOn(client), "client").start();
				}
			}
		}
	}

	private static void closeOn(Socket client) {
		try {
			BufferedReader lines = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			for (String line = lines.readLine(); line != null; line = lines.readLine()) {
				if (line.trim().equals("close")) {
					System.out.println("spy: closed");
					System.exit(0);
				}
			}
		} catch (IOException e) {
			System.out.println("spy: " + e);
		}
	}
}
