/*
 * Stand-in for Google's licensing library and licence server: not Google's code. The server
 * can't be had, so every check is refused: dontAllow(NOT_LICENSED) arrives later on the main
 * thread, as the real answer does. Nothing grants a licence.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	private final Handler handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
			}
		});
	}

	public synchronized void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
