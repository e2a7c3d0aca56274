/*
 * Launches the configured object spy program as a child process that shares this process's console
 * streams, with either a port or a class name, pipe name and server address appended.
 */
package com.hpe.lft.commonUtilities;

import com.hpe.lft.commonUtilities.configuration.ConfigurationProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the object spy program of the configuration as the server of an application model.
 */
public class SpyService {

	public static Process LaunchObjectSpyAsAppModelServer(int port) throws IOException {
		return launch(String.valueOf(port));
	}

	public static Process LaunchObjectSpyAsAppModelServer(String className, String pipeName, String serverAddress) throws IOException {
		return launch(className, pipeName, serverAddress);
	}

	private static Process launch(String... arguments) throws IOException {
		// The setting is split on whitespace, so "spy --verbose" becomes two command words ahead
		// of the appended arguments.
		List<String> command = new ArrayList<String>(Arrays.asList(ConfigurationProvider.getConfiguration().getSpyProgram().trim().split("\\s+")));
		command.addAll(Arrays.asList(arguments));
		return new ProcessBuilder(command).inheritIO().start();
	}
}
