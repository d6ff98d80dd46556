/*
 * Wraps the overlay-permission check so that older platforms and failed checks give fixed answers,
 * and builds the media-button start rule and the settings-return message on top of it.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.ralbenex.mp.NeutronMP;

/**
 * The "draw over other apps" (overlay) permission: from API 29 an app in the background may start
 * its UI (and from API 31 its foreground service) only while it holds it.
 */
public class WindowUtils {
	@TargetApi(23)
	public static boolean canDrawOverlays(Context context) {
		// Below API 23 there is no runtime overlay check, so the permission counts as held.
		if (!NeutronMP.atLeastApi23()) return true;
		try {
			return Settings.canDrawOverlays(context);
		}
		catch (Throwable t) {
			// Any error from the system check, not only expected ones, is logged and read as not
			// granted.
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * A media button may start the player when no service runs: always below API 29, later only
	 * with the overlay permission (background-start rule).
	 */
	public static boolean isButtonStartAllowed(Context context) {
		// A null context is refused before any API-level test.
		if (context == null) return false;
		if (NeutronMP.sdkInt < 29) return true;
		return canDrawOverlays(context);
	}

	/**
	 * Back from the overlay settings screen: when the user returned without granting the
	 * permission, says so (a check without fromResult stays silent).
	 */
	public static void onOverlayResult(Activity activity, boolean fromResult) {
		if (activity == null) return;
		if (fromResult && !canDrawOverlays(activity)) {
			NeutronMP.showToast(activity, activity.getString(com.ralbenex.mp.R.string.msg_overlay_permission_fail));
		}
	}
}
