/*
 * Stand-in for Google Play services' instance id: not Google's code. The app keeps one random
 * instance id; a token is that id joined to a digest of the id, the sender and the scope, so the
 * same sender always gets the same token on one install.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class InstanceID {

	private static final String PREFERENCES = "com.google.android.gms.iid";

	private static final String KEY_ID = "instance_id";

	private final String id;

	private InstanceID(String id) {
		this.id = id;
	}

	public static synchronized InstanceID getInstance(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String id = preferences.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString(KEY_ID, id).commit();
		}
		return new InstanceID(id);
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
			throw new IOException("INVALID_PARAMETERS");
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest((id + "|" + authorizedEntity + "|" + scope).getBytes(StandardCharsets.UTF_8));
			return id + ":" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
