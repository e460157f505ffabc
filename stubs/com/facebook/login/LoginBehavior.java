/*
 * Stand-in for the Facebook Android SDK's LoginBehavior (only the value the app uses).
 */
package com.facebook.login;

public enum LoginBehavior {
	SSO_WITH_FALLBACK
}
