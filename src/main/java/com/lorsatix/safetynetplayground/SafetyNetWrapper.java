package com.lorsatix.safetynetplayground;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.lorsatix.safetynetplayground.Exceptions.AttestationFailedException;
import com.lorsatix.safetynetplayground.Exceptions.GAPIClientFailedException;

import java.security.SecureRandom;

/**
 * Runs one device attestation off the calling thread. When it ends, the callback gets
 * CODE_PROCEED with the three parts of the JWS answer (header, payload, signature), or CODE_ERROR
 * with the reason; the parts can then be read with GetJwsResult.
 */
public class SafetyNetWrapper {

	public static final int CODE_PROCEED = 1;
	public static final int CODE_ERROR = 2;

	private static final int NONCE_LENGTH = 24;

	public interface SafetyNetCallback {
		void handleCallback(int code, String[] resultDetails);
	}

	private final SafetyNetCallback callback;
	private volatile String[] jwsResult;

	public SafetyNetWrapper(SafetyNetCallback callback) {
		this.callback = callback;
	}

	public byte[] generateOneTimeRequestNonce() {
		byte[] nonce = new byte[NONCE_LENGTH];
		new SecureRandom().nextBytes(nonce);
		return nonce;
	}

	/**
	 * Throws when Play services can't be reached; otherwise the answer goes to the callback.
	 */
	public void getJwsAsync(final Context context, final byte[] nonce) throws GAPIClientFailedException {
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new GAPIClientFailedException();
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					String[] parts = attest(context, nonce);
					jwsResult = parts;
					callback.handleCallback(CODE_PROCEED, parts);
				} catch (AttestationFailedException e) {
					callback.handleCallback(CODE_ERROR, new String[] { "Attestation failed" });
				}
			}
		}).start();
	}

	private String[] attest(Context context, byte[] nonce) throws AttestationFailedException {
		try {
			String[] parts = SafetyNetApi.attest(context, nonce).split("\\.");
			if (parts.length != 3) {
				throw new AttestationFailedException();
			}
			return parts;
		} catch (java.io.IOException e) {
			throw new AttestationFailedException();
		}
	}

	/** True once an attestation has answered. */
	public boolean ResultSuccess() {
		return jwsResult != null;
	}

	/** Part index of the JWS answer (0 header, 1 payload, 2 signature), or null before it. */
	public String GetJwsResult(int index) {
		String[] parts = jwsResult;
		return parts != null && index >= 0 && index < parts.length ? parts[index] : null;
	}
}
