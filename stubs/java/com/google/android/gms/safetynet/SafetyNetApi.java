/*
 * Stand-in for Google Play services' device attestation: not Google's code and no real
 * attestation. It answers a JWS-shaped text (header.payload.signature, base64url) whose payload
 * carries the nonce and the calling package; the "signature" is only a SHA-256 of the first two
 * parts. It fails, as the real service does, without Play services or without a nonce.
 */
package com.google.android.gms.safetynet;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public class SafetyNetApi {

	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	public static String attest(Context context, byte[] nonce) throws IOException {
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException("Google Play services are not available");
		}
		if (nonce == null || nonce.length == 0) {
			throw new IOException("A nonce is required");
		}
		try {
			JSONObject payload = new JSONObject()
					.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
					.put("timestampMs", System.currentTimeMillis())
					.put("apkPackageName", context.getPackageName())
					.put("ctsProfileMatch", true)
					.put("basicIntegrity", true);
			String signed = encode("{\"alg\":\"RS256\"}") + "." + encode(payload.toString());
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8));
			return signed + "." + Base64.encodeToString(digest, FLAGS);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
	}
}
