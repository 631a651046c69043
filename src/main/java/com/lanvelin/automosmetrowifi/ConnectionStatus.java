/*
 * Connection states that the task and the Wi-Fi receiver store in MainService.
 */
package com.lanvelin.automosmetrowifi;

enum ConnectionStatus {
	StatusNone,
	StatusOffline,
	StatusNotReg,
	StatusConnecting,
	StatusOnline
}
