package com.hpe.lft.appModelUtilities.communication.streamPipe;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The client end of a Windows named pipe, a line a message.
 */
public class StreamPipe {

	private RandomAccessFile pipe;

	public void connect(String pipeName) throws IOException {
		pipe = new RandomAccessFile("\\\\.\\pipe\\" + pipeName, "rw");
	}

	/**
	 * Hands each line that comes in to the listener, on a thread of its own, until the pipe closes.
	 */
	public void listen(PipeListener listener) {
		Thread reader = new Thread(() -> {
			try {
				BufferedReader lines = new BufferedReader(new InputStreamReader(new FileInputStream(pipe.getFD()), StandardCharsets.UTF_8));
				for (String line = lines.readLine(); line != null; line = lines.readLine()) {
					listener.onMessage(line);
				}
			} catch (IOException e) {
				// the pipe was closed
			}
		}, "StreamPipe reader");
		reader.setDaemon(true);
		reader.start();
	}

	public void send(String message) throws IOException {
		pipe.write((message + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public void close() throws IOException {
		pipe.close();
	}
}
