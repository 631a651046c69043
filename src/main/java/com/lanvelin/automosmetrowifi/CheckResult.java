/*
 * Three distinct int codes, 1 to 3, that callers compare by value against the probe's result.
 */
package com.lanvelin.automosmetrowifi;

/**
 * Integer results of AuthenticateTask.checkConnection.
 */
final class CheckResult {
	public static final int ONLINE = 1;
	public static final int REDIRECTED = 2;
	public static final int OFFLINE = 3;

}
