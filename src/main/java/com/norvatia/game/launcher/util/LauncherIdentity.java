/*
 * Gives the launcher a persistent random user ID held in private SharedPreferences;
 * getOrCreateUserId returns the stored ID, or makes and saves a new one when none of the right
 * length is stored.
 */
package com.norvatia.game.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class LauncherIdentity {
	private static final String PREFS_NAME = "launcher_identity";
	private static final String KEY_USER_ID = "user_id";
	private static final int USER_ID_LENGTH = 10;
	private static final char[] ID_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	private LauncherIdentity() {
	}

	public static String getOrCreateUserId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String userId = prefs.getString(KEY_USER_ID, "");

		// Any stored value whose length is not 10, including the empty default, is replaced and
		// saved asynchronously through apply.
		if (userId == null || userId.length() != USER_ID_LENGTH) {
			userId = generateUserId();
			prefs.edit().putString(KEY_USER_ID, userId).apply();
		}

		return userId;
	}

	private static String generateUserId() {
		StringBuilder builder = new StringBuilder(USER_ID_LENGTH);
		for (int i = 0; i < USER_ID_LENGTH; i++) {
			// Each of the 10 characters is drawn from a 32-symbol alphabet without I, O, 0 or 1,
			// giving 32^10 = 2^50 possible IDs.
			builder.append(ID_ALPHABET[RANDOM.nextInt(ID_ALPHABET.length)]);
		}
		return builder.toString();
	}
}
