/*
 * Writes booleans into the SDK's own gpsdk preferences file.
 */
package net.galrinia.gp.androidsdk.util;

import android.content.Context;

/**
 * SDKのSharedPreferences
 */
public class GPSharedPrefUtil {
	private static final String PREF_NAME = "gpsdk";

	public static void setBoolean(String key, boolean value, Context context) {
		// apply writes to disk in the background, unlike the synchronous commit used for the
		// gpsetting file.
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}
}
