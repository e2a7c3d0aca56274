package com.hpe.lft.commonUtilities.configuration;

import java.io.File;

/**
 * The settings of the plug-in. Each one is a Java system property that a run or a test can set
 * (-Dname=value); without it the default, on this machine, holds.
 */
public class ConfigurationProvider {

	private static final ConfigurationProvider configuration = new ConfigurationProvider();
	private final CommunicationSettingsService communicationSettingsService = new CommunicationSettingsService();

	public static ConfigurationProvider getConfiguration() {
		return configuration;
	}

	/**
	 * The Design page: appmodel.html, by default appmodel/index.html in the given folder.
	 */
	public String getAppModelHtmlPath(String folder) {
		return System.getProperty("appmodel.html", new File(folder, "appmodel/index.html").getPath());
	}

	/**
	 * The object spy program with the arguments that come before its own: appmodel.spy, by
	 * default the program "spy" on the PATH.
	 */
	public String getSpyProgram() {
		return System.getProperty("appmodel.spy", "spy");
	}

	/**
	 * The port on which the Design page's browser can be debugged: appmodel.debugging.port, by
	 * default none, so that no other program can reach the page.
	 */
	public String getRemoteDebuggingPort() {
		return System.getProperty("appmodel.debugging.port");
	}

	public CommunicationSettingsService getCommunicationSettingsService() {
		return communicationSettingsService;
	}

	public static class CommunicationSettingsService {

		/**
		 * The test runtime engine, host:port: appmodel.server, by default localhost:5095.
		 */
		public String getServerAddress() {
			return System.getProperty("appmodel.server", "localhost:5095");
		}
	}
}
