/*
 * Stand-in for the Tapjoy SDK's TapjoyConnectNotifier (offer wall connection callbacks).
 */
package com.tapjoy;

public interface TapjoyConnectNotifier {
	void connectSuccess();

	void connectFail();
}
