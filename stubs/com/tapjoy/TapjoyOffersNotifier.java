/*
 * Stand-in for the Tapjoy SDK's TapjoyOffersNotifier (offer wall callbacks).
 */
package com.tapjoy;

public interface TapjoyOffersNotifier {
	void getOffersResponse();

	void getOffersResponseFailed(String error);
}
