/*
 * Stand-in for Google's licensing library: not Google's code. How a licence check answers.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
