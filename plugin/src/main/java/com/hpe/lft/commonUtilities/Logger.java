/*
 * Adapts the plug-in's logger interface to java.util.logging: each instance wraps a JDK logger
 * named after the class given to getLogger, and every level method funnels into log. Trace entry
 * and exit map to FINER, trace to FINEST, debug to FINE and errors to SEVERE.
 */
package com.hpe.lft.commonUtilities;

import com.hpe.lft.logger.ILeanFTLogger;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * Hands every message on to java.util.logging, under the name of the class that logs it and with
 * the method that called the logger as its source.
 */
public class Logger implements ILeanFTLogger {

	private final java.util.logging.Logger logger;

	private Logger(Class<?> type) {
		logger = java.util.logging.Logger.getLogger(type.getName());
	}

	public static ILeanFTLogger getLogger(Class<?> type) {
		return new Logger(type);
	}

	@Override
	public void traceEntry(Object... parameters) {
		log(Level.FINER, "-> " + Arrays.deepToString(parameters), null);
	}

	@Override
	public void traceExit() {
		log(Level.FINER, "<-", null);
	}

	@Override
	public void traceExit(Object result) {
		log(Level.FINER, "<- " + Arrays.deepToString(new Object[] {result}), null);
	}

	@Override
	public void trace(String message) {
		log(Level.FINEST, message, null);
	}

	@Override
	public void debug(String message) {
		log(Level.FINE, message, null);
	}

	@Override
	public void info(String message) {
		log(Level.INFO, message, null);
	}

	@Override
	public void error(String message) {
		log(Level.SEVERE, message, null);
	}

	@Override
	public void error(Throwable exception) {
		log(Level.SEVERE, String.valueOf(exception), exception);
	}

	@Override
	public void error(String message, Throwable exception) {
		log(Level.SEVERE, message, exception);
	}

	private void log(Level level, String message, Throwable exception) {
		// Checking the level first skips the stack walk for messages that would be dropped anyway.
		if (!logger.isLoggable(level)) {
			return;
		}
		// The first frame outside this class is the code that called the public method, so logp
		// records its class and method rather than Logger.log.
		StackWalker.StackFrame caller = StackWalker.getInstance().walk(frames -> frames
				.filter(frame -> !frame.getClassName().equals(Logger.class.getName())).findFirst().orElse(null));
		logger.logp(level, caller.getClassName(), caller.getMethodName(), message, exception);
	}
}
