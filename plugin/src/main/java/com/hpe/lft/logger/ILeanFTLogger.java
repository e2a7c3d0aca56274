package com.hpe.lft.logger;

/**
 * The logger that every class of the plug-in writes to.
 */
public interface ILeanFTLogger {

	public void traceEntry(Object... parameters);

	public void traceExit();

	public void traceExit(Object result);

	public void trace(String message);

	public void debug(String message);

	public void info(String message);

	public void error(String message);

	public void error(Throwable exception);

	public void error(String message, Throwable exception);
}
