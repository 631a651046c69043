/*
 * Captures the default uncaught-exception handler present at construction and hands every uncaught
 * exception straight to it.
 */
package com.lanvelin.automosmetrowifi;

public final class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	public LoggingExceptionHandler() {
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable e) {
		this.defaultHandler.uncaughtException(thread, e);
	}
}
