/*
 * A one-value store in private SharedPreferences: save writes or clears the id, and load reads it
 * back.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device's secure id once it was read from the system, so NeutronMPService.getDeviceId
 * gives the same identity on later calls. load returns null while none is stored.
 */
public abstract class DeviceIdStore {

	public static final String PREFS = "device_id";
	public static final String KEY = "secure_id";

	public static String load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.getString(KEY, null);
	}

	public static void save(Context context, String secureId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		// Saving null deletes the entry, so load then returns null again.
		if (secureId != null)
			editor.putString(KEY, secureId);
		else
			editor.remove(KEY);
		// commit writes before save returns, so a following load sees the new value.
		editor.commit();
	}
}
