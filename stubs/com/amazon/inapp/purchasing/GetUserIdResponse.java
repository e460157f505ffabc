/*
 * Stand-in for the Amazon In-App Purchasing SDK's GetUserIdResponse.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
	private final String mUserId;

	GetUserIdResponse(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}
}
