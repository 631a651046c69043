/*
 * Integer codes for the two HTTP methods, as used by HttpConnector.
 */
package com.lanvelin.automosmetrowifi;

final class HttpMethod {
	public static final int GET = 1;
	public static final int POST = 2;
	private static final int[] ALL = new int[] {
			GET, POST
	};

}
