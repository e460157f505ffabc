/*
 * Stand-in for the Amazon In-App Purchasing SDK's PurchaseUpdatesResponse (the app never asks for
 * purchase updates, so none is made).
 */
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse {
	private PurchaseUpdatesResponse() {
	}
}
