/*
 * Hidden sign and timestamp form values that are posted back with the portal login.
 */
package com.lanvelin.automosmetrowifi;

final class CsrfToken {
	String sign;
	String timestamp;
	
	CsrfToken(String sign, String timestamp) {
		this.sign = sign;
		this.timestamp = timestamp;
	}
}
