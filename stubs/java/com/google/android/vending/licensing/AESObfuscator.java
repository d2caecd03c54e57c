/*
 * Stand-in for Google's licensing library: not Google's code. It only keeps what it is given;
 * nothing is cached, since the stand-in licence server never grants a licence.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
