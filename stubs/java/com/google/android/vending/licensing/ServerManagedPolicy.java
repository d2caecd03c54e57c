/*
 * Stand-in for Google's licensing library: not Google's code. The policy the check runs under;
 * the stand-in server refuses whatever the policy.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	/** The reason a refusal gives. */
	public static final int NOT_LICENSED = 0x0231;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
