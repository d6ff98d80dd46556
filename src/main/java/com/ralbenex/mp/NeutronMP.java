/*
 * Application that loads the "neutronmp" native library when the class loads and, once created,
 * records the SDK level and telephony support and runs a licence check that ends the process on
 * failure. Its static members form the bridge between the native engine and Android. Settings and
 * strings are read and written through native calls, and the engine's callbacks (the on* methods)
 * are routed to the NeutronMPService held in a weak reference under lock, or to that service's
 * NeutronMPCore activity. The remaining helpers cover API-level checks against sdkInt,
 * PendingIntent and service-start wrappers, audio and screen state, and storage mount discovery.
 * Callbacks that find no registered service do nothing or return a default, so setCurrentService
 * must run before they have any effect.
 */
package com.ralbenex.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.AssetInstaller;
import unnamed.DialogKind;
import unnamed.LicenseChecker;
import unnamed.LifecycleProvider;
import unnamed.ExtensionProvider;
import unnamed.StorageUtils;

public class NeutronMP extends Application {

	/**
	 * Copied from DialogKind.PACKAGE when the class initialises; onSettingUpdate compares the two
	 * again to recompute isPrimaryPackage.
	 */
	public static String PACKAGE = DialogKind.PACKAGE;
	/**
	 * Starts true and is only reassigned in onSettingUpdate.
	 */
	public static boolean isPrimaryPackage = (true);

	/**
	 * Stays false until onCreate asks the package manager, and also stays false if
	 * getPackageManager returns null.
	 */
	public static boolean hasTelephony = (false);
	/**
	 * Starts as the raw SDK_INT and is replaced in onCreate by getSdkLevel, which adds one on
	 * preview builds. Every atLeastApiNN helper except atLeastApi21 reads this field, so checks
	 * made before onCreate use the raw level.
	 */
	public static int sdkInt = android.os.Build.VERSION.SDK_INT;
	/**
	 * Held weakly so this registry doesn't keep a stopped service alive. It is read and replaced
	 * only under lock, through setCurrentService and currentService.
	 */
	public static WeakReference<NeutronMPService> serviceRef = null;
	public static Object lock = new Object();
	public static LifecycleProvider listener = null;
	public static ExtensionProvider callback = null;
	/**
	 * The licence object verifyLicense made; the activation screen (NeutronMPPayPP) reads the
	 * account, device id and stored key from it. Null until onCreate has run verifyLicense.
	 */
	public static LicenseChecker license = null;

	static {
		// Every native method below needs this library. A load failure is rethrown as the same
		// Error, so class initialisation fails and later uses of the class fail too.
		try {
			System.loadLibrary("neutronmp");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw e;
		}
	}

	public NeutronMP() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs first so that every atLeastApi check from here on, including the one below, sees
		// the preview-adjusted level.
		sdkInt = getSdkLevel();
		final String message = "App: SDK = " + sdkInt;

		DialogKind.init(this);

		PackageManager p;
		{
			p = this.getPackageManager();
			if (p != null)
				hasTelephony = p.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		}
		if (atLeastApi11())
			noop();
		// Runs last, after DialogKind and the telephony flag are set up; if the check fails the
		// process exits here.
		this.verifyLicense();
	}

	/**
	 * The checker goes into the static license field before check() runs, so the activation screen
	 * can read it. A null check result ends the process with exit status 1. Any non-null string
	 * lets startup continue, and its value is not used further.
	 */
	public final void verifyLicense() {
		final LicenseChecker licenseChecker = new LicenseChecker(this);
		license = licenseChecker;
		final String lic_str = licenseChecker.check();
		if (lic_str == null) {
			System.exit(1);
		}
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Every settings read in this class ends here, in the native APPSettingGet. Callers treat a
	 * null or empty answer as "not set".
	 */
	public static String getSettingString(final String name) {
		final String message = "GetSettingString name[" + name + "]";
		return APPSettingGet(name);
	}

	/**
	 * immediateWrite is passed as the native call's apply flag.
	 */
	public static void setSetting(final String name, final String value, final boolean immediateWrite) {
		final String message = "setSettingValue name[" + name + "] v[" + value + "]";
		APPSettingSet(name, value, immediateWrite);
	}

	public static String getString(final String name) {
		return APPStringGet(name);
	}

	/**
	 * Parses as a long and then casts, so only the low 32 bits survive: "12" gives 12, while
	 * "4294967297" gives 1. A null, empty or non-numeric value throws inside parseLong, which is
	 * caught, so the method returns 0.
	 */
	public static int getSettingInt(final String name) {
		final String message = "GetSettingInt name[" + name + "]";
		final String valstr = getSettingString(name);
		long val = 0;
		try {
			val = Long.parseLong(valstr);
		} catch (Throwable ex) {
			ex.printStackTrace();
			return 0;
		}
		return (int) val;
	}

	public static boolean hasSettingTrue(final String name) {
		final String message = "hasSettingTrue name[" + name + "]";
		final String val = getSettingString(name);
		return isTrueString(val);
	}

	/**
	 * Reads the setting named "SystemProperty:" plus name. A missing or empty value returns
	 * defaultValue; anything else goes through isTrueString.
	 */
	public static boolean getSystemPropertyBoolean(final String name, final boolean defaultValue) {
		final String message = "getSystemPropertyBoolean prop[" + name + "]";
		final String prop = getSettingString("SystemProperty:" + name);
		if ((prop == null) || (prop.length() == 0))
			return defaultValue;
		return isTrueString(prop);
	}

	/**
	 * True when the engine answers with its UI language's texts (its ongoing-task label is
	 * there), so notifications take the engine's labels instead of the app's resource strings.
	 */
	public static boolean isLocalized() {
		final String label = getString("LBL__ONGOING_TASK");
		return (label != null) && (label.length() != 0);
	}

	/**
	 * Returns -1 for a missing, empty or unparseable value, so -1 means "no forced mode"; "2"
	 * gives 2.
	 */
	public static int getForceDisplayMode() {
		final String value = getSettingString("ForceDisplayMode");
		if ((value == null) || (value.length() == 0))
			return -1;
		try {
			return Integer.parseInt(value);
		} catch (Throwable ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	public static void showToast(final Context context, final String string) {
		final Toast toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
		if (toast != null)
			toast.show();
	}

	public static long nowMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Eight Build fields joined by "|" in a fixed order: device, board, brand, manufacturer, CPU
	 * ABI, display, model, product. A null field appears as the text "null".
	 */
	public static String getDeviceInfo() {
		return Build.DEVICE + "|" + Build.BOARD + "|" + Build.BRAND + "|" + Build.MANUFACTURER + "|" + Build.CPU_ABI
				+ "|" + Build.DISPLAY + "|" + Build.MODEL + "|" + Build.PRODUCT;
	}

	/**
	 * Returns null for a null or empty list. For ["a","b","c"] the result goes "a", then "a;b",
	 * then "a;b;c"; a single item comes back alone with no separator, and a null item appears as
	 * "null".
	 */
	public static String joinWithSemicolons(final List<String> list) {
		String result = null;
		if (list != null) {
			boolean first = true;
			for (final String item : list) {
				result = (first ? "" : result + ";") + item;
				first = false;
			}
		}
		return result;
	}

	/**
	 * Both wrappers call the same native method with a command word: "browse" returns the engine's
	 * array, while "play" discards it.
	 */
	public static Object[] browseTreeLeaf(String path) {
		return APPMlibTreeLeaf(path, "browse");
	}

	public static void playTreeLeaf(final String path) {
		APPMlibTreeLeaf(path, "play");
	}

	/**
	 * The launch has to come before exit, or nothing would start. launchMainActivity swallows its
	 * own failures, so the process exits even if the relaunch could not be started.
	 */
	public static void restartApp(final Context context) {
		launchMainActivity(context);
		System.exit(0);
	}

	// Collects usable storage mount points from /proc/mounts and the known storage volumes,
	// skipping excludePath and duplicates of paths already under /storage/.
	public static List<String> getStorageMountPaths(final Context context, final String excludePath) {
		final List<String> paths = new ArrayList<String>();
		final List<String> voldMounts = new ArrayList<String>();
		final List<String> fuseMounts = new ArrayList<String>();
		final List<String> mountLines = new ArrayList<String>();
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		// The whole of /proc/mounts is read into memory before any parsing. A read error keeps
		// whatever lines were read so far, and each reader is closed on its own so that one
		// failing close doesn't skip the other.
		try {
			fileReader = new FileReader("/proc/mounts");
			bufferedReader = new BufferedReader(fileReader);
			String line;
			while ((line = bufferedReader.readLine()) != null)
				mountLines.add(line);
		} catch (final Throwable e) {
			e.printStackTrace();
		}
		if (bufferedReader != null) {
			try {
				bufferedReader.close();
			} catch (final Throwable e) {
				e.printStackTrace();
			}
		}
		if (fileReader != null) {
			try {
				fileReader.close();
			} catch (final Throwable e) {
				e.printStackTrace();
			}
		}
		try {
			for (final String line : mountLines) {
				final String lower = line.toLowerCase(Locale.US);
				// Any line that mentions asec or secure, in any case, is ignored by both the vold
				// and fuse passes.
				if (lower.contains("asec") || lower.contains("secure"))
					continue;
				// For a vold line with a known filesystem and rw, every token that starts with "/"
				// and doesn't contain "vold" is kept. For example, "/dev/block/vold/179:1
				// /mnt/media_rw/ABCD-1234 vfat rw,..." yields "/mnt/media_rw/ABCD-1234".
				if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4|sdfat).*rw.*")) {
					for (final String part : line.split(" ")) {
						if (part.startsWith("/") && !part.toLowerCase(Locale.US).contains("vold"))
							voldMounts.add(part);
					}
					// Skipping to the next line stops a vold line from also being collected as a
					// fuse mount.
					continue;
				}
				// The pattern needs "fuse" twice before "rw". For example, "/dev/fuse
				// /storage/ABCD-1234 fuse rw,..." keeps "/storage/ABCD-1234" and drops
				// "/dev/fuse".
				if (line.matches("(?i).*fuse.*(fuse).*rw.*")) {
					for (final String part : line.split(" ")) {
						if (part.startsWith("/") && !part.toLowerCase(Locale.US).contains("fuse"))
							fuseMounts.add(part);
					}
				}
			}
			// A fuse mount is kept only when its last path segment, lowercased, appears inside
			// some vold mount. For example, "/storage/ABCD-1234" gives "abcd-1234", which matches
			// "/mnt/media_rw/ABCD-1234". A path made only of slashes splits to an empty array and
			// is skipped.
			for (final String fuseMount : fuseMounts) {
				final String[] parts = fuseMount.split("/");
				if (parts.length == 0)
					continue;
				final String name = parts[parts.length - 1].toLowerCase(Locale.US);
				for (final String voldMount : voldMounts) {
					// The contains check stops one fuse mount from being added once per matching
					// vold mount.
					if (voldMount.toLowerCase(Locale.US).contains(name) && !paths.contains(fuseMount))
						paths.add(fuseMount);
				}
			}
			// Only when no fuse mounts exist: sdcardfs lines under /storage (other than
			// /enc_emulated) that contain a vold path give their second token, the mount point.
			if (fuseMounts.size() == 0) {
				for (final String line : mountLines) {
					final String lower = line.toLowerCase(Locale.US);
					if (!lower.contains("sdcardfs") || !lower.contains("/storage") || lower.contains("/enc_emulated"))
						continue;
					for (final String voldMount : voldMounts) {
						if (!line.contains(voldMount))
							continue;
						final String[] parts = line.split(" ");
						if (parts.length >= 3 && !paths.contains(parts[1]))
							paths.add(parts[1]);
					}
				}
			}
		} catch (final Throwable e) {
			e.printStackTrace();
		}
		// Volumes from StorageUtils are appended after the mount-derived paths, skipping any
		// already present, so the mount-derived order comes first.
		for (final String path : StorageUtils.getStoragePaths(context)) {
			if (!paths.contains(path))
				paths.add(path);
		}
		final List<String> storagePaths = new ArrayList<String>();
		for (final String path : paths) {
			if (path.startsWith("/storage/"))
				storagePaths.add(path);
		}
		final List<String> result = new ArrayList<String>();
		for (final String path : paths) {
			// && binds tighter than ||, so a path ending in "com.ralbenex.mp" is skipped even when
			// excludePath is null.
			if (excludePath != null && excludePath.equals(path) || path.endsWith("com.ralbenex.mp"))
				continue;
			// A directory that is unreadable, or whose check throws, is left out.
			try {
				if (!StorageUtils.isReadableDir(new File(path)))
					continue;
			} catch (final Throwable e) {
				e.printStackTrace();
				continue;
			}
			// A path outside /storage/ is dropped when some /storage/ path ends with its last
			// segment. For example, "/mnt/media_rw/ABCD-1234" is dropped when "/storage/ABCD-1234"
			// is also listed.
			if (!storagePaths.contains(path)) {
				final String[] parts = path.split("/");
				if (parts.length == 0)
					continue;
				final String name = parts[parts.length - 1];
				boolean duplicate = false;
				for (final String storagePath : storagePaths) {
					if (storagePath.endsWith(name)) {
						duplicate = true;
						break;
					}
				}
				if (duplicate)
					continue;
			}
			result.add(path);
		}
		return result;
	}

	/**
	 * Converts a 24-hour time to 12-hour form when constructed, rewriting hour in place and
	 * setting pm; minute is kept as given.
	 */
	public static class HourClock {
		public int hour;
		public int minute;
		public boolean pm;

		public HourClock(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;
			pm = normalizeHour();
		}

		/**
		 * Maps 0 and 24 to 12 am, 12 to 12 pm and 13 to 23 down by twelve with pm, so 15 becomes 3
		 * pm; 1 to 11 stay am. Because hour is rewritten, a second call on 3 pm reports am, so
		 * call it only once.
		 */
		public final boolean normalizeHour() {
			switch (hour) {
			case 0:
			case 24:
				hour = 12;
				return false;
			case 12:
				hour = 12;
				return true;
			default:
				if (hour > 12) {
					hour -= 12;
					return true;
				} else
					return false;
			}
		}
	}

	/* COMPAT */



	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void noop() {
	}

	public static boolean atLeastApi18() {
		return sdkInt >= 18;
	}

	/**
	 * Asks only for FLAG_MUTABLE; the shared builder then keeps it.
	 */
	public static PendingIntent defaultServicePendingIntent(final Context context, final String action) {
		return servicePendingIntent(context, action, PendingIntent.FLAG_MUTABLE);
	}

	/**
	 * Unless the caller set FLAG_IMMUTABLE, FLAG_MUTABLE is added. A non-null action targets the
	 * service; a null action opens NeutronMPCore. Each builder here uses request code 0, so
	 * PendingIntents to the service are told apart by their action.
	 */
	public static PendingIntent activityOrServicePendingIntent(final Context context, final String action, int flags) {
		if ((flags & PendingIntent.FLAG_IMMUTABLE) == 0)
			flags |= PendingIntent.FLAG_MUTABLE;
		if (action != null)
			return servicePendingIntent(context, action, flags);
		else
			return PendingIntent.getActivity(context, 0, new Intent(context, NeutronMPCore.class), flags);
	}

	public static PendingIntent servicePendingIntent(final Context ctx, final String action, int flags) {
		final Intent i = new Intent(ctx, NeutronMPService.class);
		i.setAction(action);
		return serviceOrForegroundPendingIntent(ctx, i, flags);
	}

	/**
	 * Always mutable and always request code 0, so two broadcasts whose intents are equal by
	 * Intent.filterEquals share one PendingIntent.
	 */
	public static PendingIntent broadcastPendingIntent(final Context ctx, final Intent intent) {
		return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_MUTABLE);
	}

	public static boolean atLeastApi9() {
		return sdkInt >= 9;
	}

	public static boolean atLeastApi31() {
		return sdkInt >= 31;
	}

	public static boolean atLeastApi14() {
		return sdkInt >= 14;
	}

	public static boolean atLeastApi16() {
		return sdkInt >= 16;
	}

	public static boolean atLeastApi17() {
		return sdkInt >= 17;
	}

	public static boolean atLeastApi12() {
		return sdkInt >= 12;
	}

	public static boolean atLeastApi8() {
		return sdkInt >= 8;
	}

	public static boolean atLeastApi11() {
		return sdkInt >= 11;
	}

	public static boolean atLeastApi26() {
		return sdkInt >= 26;
	}

	/**
	 * Reads Build.VERSION.SDK_INT directly, so unlike the other checks it ignores the preview
	 * adjustment kept in sdkInt.
	 */
	public static boolean atLeastApi21() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean atLeastApi24() {
		return sdkInt >= 24;
	}

	public static boolean atLeastApi23() {
		return sdkInt >= 23;
	}

	public static boolean atLeastApi20() {
		return sdkInt >= 20;
	}

	public static boolean atLeastApi30() {
		return sdkInt >= 30;
	}

	public static boolean atLeastApi19() {
		return sdkInt >= 19;
	}

	public static boolean atLeastApi22() {
		return sdkInt >= 22;
	}

	public static boolean atLeastApi27() {
		return sdkInt >= 27;
	}

	/**
	 * True only if the first character is '1' or the whole string is "true" in any case. "1", "10"
	 * and "TRUE" give true; "yes", "0" and " true" give false, and null or empty gives false.
	 */
	public static boolean isTrueString(final String string) {
		if ((string == null) || (string.length() == 0))
			return false;
		if (string.charAt(0) == '1')
			return true;
		return string.equalsIgnoreCase("true");
	}

	/**
	 * Only STATE_ON counts; any other state, such as off or doze, gives false, as does a missing
	 * WindowManager or Display.
	 */
	@TargetApi(20)
	public static boolean isDisplayOn(final Context context) {
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			final Display dsp = wm.getDefaultDisplay();
			if (dsp != null)
				return dsp.getState() == Display.STATE_ON;
			return false;
		} else
			return false;
	}

	/**
	 * API 20 and later read the display state; older levels fall back to PowerManager.isScreenOn.
	 */
	public static boolean isScreenOn(final Context context) {
		if (atLeastApi20())
			return isDisplayOn(context);
		else
			return isPowerScreenOn(context);
	}

	public static boolean isPowerScreenOn(final Context context) {
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm != null)
			return pm.isScreenOn();
		else
			return false;
	}

	/**
	 * Returns null rather than an empty list when nothing is requested or the lookup throws. A
	 * non-null result is a fixed-size Arrays.asList view.
	 */
	public static List<String> getRequestedPermissions(final Context context) {
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			String[] permissions = packageInfo != null ? packageInfo.requestedPermissions : null;

			if ((permissions != null) && (permissions.length > 0))
				return Arrays.asList(permissions);
		} catch (final Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps MODE_RINGTONE to 1 and MODE_IN_CALL to 2. Every other mode, and a missing AudioManager,
	 * gives 0; isInCall treats both 1 and 2 as busy.
	 */
	public static int getAudioMode(final Context context) {
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am == null)
			return 0;
		final int mode = am.getMode();
		switch (mode) {
		case AudioManager.MODE_RINGTONE:
			return 1;
		case AudioManager.MODE_IN_CALL:
			return 2;
		default:
			return 0;
		}
	}

	/** The ringer mode (AudioManager.RINGER_MODE_*), -1 without an AudioManager: the service's AudioModeWatcher reads it. */
	public static int getSoundMode(final Context context) {
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am == null ? -1 : am.getRingerMode();
	}

	/**
	 * False when the list is missing or includes GET_ACCOUNTS, whatever else it holds. True only
	 * when it holds the name returned by AssetInstaller.decodeTableF().
	 */
	public static boolean hasRequiredPermission(final Context context) {
		final List<String> pl = getRequestedPermissions(context);
		if (pl == null)
			return false;

		if (pl.indexOf(android.Manifest.permission.GET_ACCOUNTS) != -1)
			return false;

		if (pl.indexOf(AssetInstaller.decodeTableF()) != -1)
			return true;

		return false;
	}

	/**
	 * Both the device level (sdkInt) and the manifest's targetSdkVersion must be 26 or more.
	 */
	public static boolean targetsOreoOrLater(final Context context) {
		return atLeastApi26() && (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O);
	}

	/**
	 * From API 26 the PendingIntent starts a foreground service, which the platform requires to
	 * call startForeground soon after starting. Lower levels use a plain service start.
	 */
	public static PendingIntent serviceOrForegroundPendingIntent(final Context ctx, final Intent i, int flags) {
		if ((flags & PendingIntent.FLAG_IMMUTABLE) == 0)
			flags |= PendingIntent.FLAG_MUTABLE;

		if (atLeastApi26())
			return foregroundServicePendingIntent(ctx, i, flags);
		else
			return PendingIntent.getService(ctx, 0, i, flags);
	}

	@TargetApi(26)
	public static PendingIntent foregroundServicePendingIntent(final Context ctx, final Intent i, final int flags) {
		return PendingIntent.getForegroundService(ctx, 0, i, flags);
	}

	public static boolean isInCall(final Context context) {
		final int mode = getAudioMode(context);
		if ((mode == 2) || (mode == 1))
			return true;
		else
			return false;
	}

	/**
	 * All three conditions must hold: MODEL exactly "sdk", PRODUCT containing "sdk", and
	 * FINGERPRINT containing "generic".
	 */
	public static boolean isEmulator() {
		return android.os.Build.MODEL != null && android.os.Build.MODEL.equals("sdk")
				&& android.os.Build.PRODUCT != null && android.os.Build.PRODUCT.matches(".*_?sdk_?.*")
				&& android.os.Build.FINGERPRINT != null && android.os.Build.FINGERPRINT.contains("generic");
	}

	/**
	 * From API 23, one is added when PREVIEW_SDK_INT is 1 or more, so SDK_INT 33 on a preview
	 * build gives 34; release builds and older levels return SDK_INT unchanged.
	 */
	public static int getSdkLevel() {
		int sdk = android.os.Build.VERSION.SDK_INT;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			sdk += getPreviewSdkLevel();

		return sdk;
	}

	@TargetApi(23)
	public static int getPreviewSdkLevel() {
		if (android.os.Build.VERSION.PREVIEW_SDK_INT < 1)
			return 0;
		else
			return 1;
	}

	public static boolean isTelevision(final Context context) {
		if (atLeastApi8())
			return isUiModeTelevision(context);
		return false;
	}

	@TargetApi(8)
	public static boolean isUiModeTelevision(final Context context) {
		final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		if ((uiModeManager != null)
				&& (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)) {
			return true;
		}
		return false;
	}

	/**
	 * With requireForeground set on API 26 and later, the service is started as a foreground
	 * service and must promote itself. Every other case uses plain startService.
	 */
	public static void startServiceCompat(final Context c, final String action, final boolean requireForeground) {
		final Intent i = new Intent(c, NeutronMPService.class);
		if (action != null) {
			i.setAction(action);
		}
		if (requireForeground) {
			if (atLeastApi26())
				startForegroundServiceCompat(c, i);
			else
				c.startService(i);
		} else
			c.startService(i);
	}

	@SuppressLint("InlinedApi")
	public static void launchMainActivity(final Context context) {
		try {
			final ComponentName componentName = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName()).getComponent();
			final Intent i = new Intent(Intent.ACTION_MAIN);
			i.setComponent(componentName);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(i);
		} catch (final Throwable ex) {
			ex.printStackTrace();
		}
	}

	@TargetApi(26)
	public static void startForegroundServiceCompat(final Context c, final Intent i) {
		c.startForegroundService(i);
	}

	public static void setListener(final LifecycleProvider provider) {
		NeutronMP.listener = provider;
	}

	public static LifecycleProvider getListener() {
		return listener;
	}

	public static ExtensionProvider getCallback() {
		return callback;
	}

	/**
	 * Null when no service is registered, the service has been collected, or the service has no
	 * core.
	 */
	public static NeutronMPCore getCore() {
		final NeutronMPService service = currentService();
		if (service != null)
			return service.getCore();
		else
			return null;
	}

	/**
	 * Clearing the old reference doesn't touch the old service object. Passing null stores an
	 * empty reference, so currentService then returns null.
	 */
	public static void setCurrentService(NeutronMPService service) {
		synchronized (NeutronMP.lock) {
			if (NeutronMP.serviceRef != null) {
				NeutronMP.serviceRef.clear();
				NeutronMP.serviceRef = null;
			}
			NeutronMP.serviceRef = (new WeakReference<NeutronMPService>(service));
		}
	}

	/**
	 * Null before any registration and after the registered service has been garbage-collected.
	 */
	public static NeutronMPService currentService() {
		synchronized (NeutronMP.lock) {
			if (NeutronMP.serviceRef == null)
				return null;
			return NeutronMP.serviceRef.get();
		}
	}

	@SuppressLint("InlinedApi")
	public static int pendingIntentFlags() {
		// Returns one of two fixed flag sets, chosen by whether sdkInt is at least 11.
		return atLeastApi11() ? 301989894 : 268435462;
	}

	@SuppressLint("InlinedApi")
	public static int keyboardInputType(final int type) {
		// 1 gives a signed decimal number field, 2 a web email text field, 3 a password text
		// field, and any other value plain text.
		switch (type) {
		case 1:
			return InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
		case 2:
			return InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
		case 3:
			return InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
		default:
			return InputType.TYPE_CLASS_TEXT;
		}
	}

	/**
	 * For the hidden field that carries the soft keyboard's text to the engine: the action key is
	 * "Done" (NeutronMPCore treats any IME action as Enter), and the keyboard never switches to its
	 * full-screen extract mode, which would show the hidden field instead of the engine's UI.
	 */
	@SuppressLint("InlinedApi")
	public static int imeOptions() {
		return EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
	}

	/**
	 * Only a stored value of exactly 1 counts as enabled; an unset value reads the default 0, and
	 * an exception also leaves 0.
	 */
	public static boolean isHapticFeedbackEnabled(final Context context) {
		int val = 0;
		try {
			val = Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
		} catch (final Throwable ex) {
			ex.printStackTrace();
		}
		return val == 1;
	}

	public static void sendSingleAudio(String title, final String path) {
		// Nothing is sent without a core activity to launch the chooser from, or when FileUtil
		// can't make a Uri for the path.
		Activity activity = getCore();
		if (activity == null)
			return;

		final String ext = FileUtil.getFileExtension(path);
		String mime = "audio/*";
		if (ext != null)
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (mime == null)
			mime = ("audio/" + (ext != null ? ext : "*"));

		final Uri u = FileUtil.getUri(activity, path);
		if (u == null)
			return;

		final Intent i = new Intent(Intent.ACTION_SEND);
		i.setType(mime);
		// The read grant lets the app chosen in the chooser open the shared Uri.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.putExtra(Intent.EXTRA_STREAM, u);
		final Intent ic = Intent.createChooser(i, title);
		if (ic != null && activity != null)
			activity.startActivity(ic);
	}

	public static void sendMultipleAudio(String title, String uris) {
		Activity activity = getCore();

		final String[] sel_uris = uris.substring(15).split("\\|");
		final ArrayList<Uri> fileUris = new ArrayList<Uri>();
		for (final String uri : sel_uris) {
			final Uri fileUri = FileUtil.getUri(activity, Uri.decode(uri));
			// Entries FileUtil can't resolve are skipped; if none resolve, nothing is sent.
			if (fileUri == null)
				continue;
			fileUris.add(fileUri);
		}
		if (fileUris.size() == 0)
			return;
		final Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
		i.setType("audio/*");
		i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
		final Intent ic = Intent.createChooser(i, title);
		if (ic != null && activity != null)
			activity.startActivity(ic);
	}

	@TargetApi(24)
	public static void disableFileUriExposureCheck() {
		if (!atLeastApi24())
			return;
		// The StrictMode method is looked up by reflection, so a missing method or a failed call
		// is caught and printed instead of propagating. Below API 24 this does nothing.
		try {
			final Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
			m.invoke(null);
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	@TargetApi(24)
	public static void enableFileUriExposureCheck() {
		if (!atLeastApi24())
			return;
		Method m;
		try {
			m = StrictMode.class.getMethod("enableDeathOnFileUriExposure");
			m.invoke(null);
		} catch (final Throwable e) {
			e.printStackTrace();
		}

	}

	/* NATIVE */


	public static native int APPStart(NeutronMPService service, int sdk, int source, int width, int height, String locale,
			String manufacturer, String model, String deviceInfo, String dataDir, String cacheDir, String filesDir,
			String externalDir, String libraryDir, String version, String installer);

	public static native boolean UIOnBackButton();

	/**
	 * getSettingString, and through it every typed settings helper above, reads from here.
	 */
	public static native String APPSettingGet(String name);

	public static native String APPStringGet(String key);

	public static native boolean APPIsReadyToTerminate(int one);

	public static native boolean APPNotify(boolean show, boolean playing, boolean sticky, boolean update, String title,
			String artist, String album, String artPath);

	public static native void APPSettingSet(String name, String value, boolean apply);

	public static native void APPStop();

	public static native void APPUserFolder(String folder, boolean enabled, boolean rescan);

	public static native Object[] APPMlibTreeLeaf(String pth, String comm);

	public static native void COREAction(int p, int cmd, int rc, long idx);

	public static native void COREClipboardResult(String text);

	public static native void COREOnPlayFile(String path, int mode);

	public static native void COREUsbDevice(String usbDevice, long id, boolean arg);

	public static native void INPOnMouseWheel(final int amount);

	public static native void INPOnTouchDown(final int pointerId, final float x, final float y, final float s);

	public static native void INPOnTouchMove(final int pointerId, final float x, final float y, final float s);

	public static native void INPOnTouchUp(final int pointerId, final float x, final float y, final float s);

	public static native boolean EXTAssetsNeedUpdate(String p);

	public static native void UIOnDisplaySize(int w, int h, int sources, int format);

	public static native void UIOnOrientationReverse(boolean flags);

	public static native boolean UIOnVisible(boolean v, boolean visible, boolean preLeft);

	public static native boolean UIRestart();

	public static native int APPRunOneFrame();

	/*CALLBACK*/

	public static void onActivatePurchase(int nothing) {
		// Requires a current service; there is no null check here. The activation screen opens
		// from the activity the service has bound, when there is one.
		final NeutronMPCore core = currentService().getCore();
		if (core != null)
			core.postOpenPurchase();
	}

	/**
	 * Like most callbacks below, this does nothing when no service is registered.
	 */
	public static void onButtonPressFeedback(int type) {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			ncs.performButtonFeedback(type);
	}

	public static void onForceDisplayMode(int mode) {
		final NeutronMPCore nmp = getCore();
		if (nmp != null)
			nmp.postOrientationRequest(mode);
	}

	/**
	 * The clipboard text is never returned from here: the result is always null, and the read is
	 * only posted to the core activity when one exists.
	 */
	public static String onGetClipboardData() {
		final NeutronMPCore nmp = getCore();
		if (nmp != null)
			nmp.postClipboardRead();
		return null;
	}

	/**
	 * Returns 0 when no service is registered.
	 */
	public static float onGetGlobalAudioGain() {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			return ncs.getVolume();
		return 0;
	}

	public static void onHibernate(boolean val) {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			ncs.setHibernating(val);
	}

	public static void onMiscEvent(String id, String value) {
		final String message = "onMiscEvent id[" + id + "] value[" + value + "]";

		final NeutronMPService ncs = currentService();
		if (ncs != null)
			ncs.storeMiscEvent(id, value);
	}

	public static void onOpenURL(String url) {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			ncs.openUrl(url);
	}

	/**
	 * Each file callback below wraps the engine's path key in FileUtil.PathKey with false. Without
	 * a service they return their defaults: null list, type 0, descriptor -1, rename false.
	 */
	public static void onSafDeleteFileObject(String pathKey) {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			FileUtil.deleteFile(ncs, new FileUtil.PathKey(pathKey, false));
	}

	public static FileUtil.FileItem[] onSafGetFileList(String pathKey) {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			return FileUtil.listFiles(ncs, new FileUtil.PathKey(pathKey, false));
		return null;
	}

	public static int onSafGetFileType(String pathKey) {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			return FileUtil.getFileType(ncs, new FileUtil.PathKey(pathKey, false));
		return 0;
	}

	public static int onSafOpenFileObject(String pathKey, boolean detach, int mod) {
		NeutronMPService ncs = currentService();
		if (ncs != null) {
			String mode = "r";
			// Mode 2 opens for writing and 3 for reading and writing; 1 and any other value open
			// read-only.
			switch (mod) {
			case 2:
				mode = "w";
				break;
			case 3:
				mode = "rw";
				break;
			}
			return FileUtil.detachFileDescriptor(ncs, new FileUtil.PathKey(pathKey, false), detach, mode);
		}
		return -1;
	}

	public static boolean onSafRenameFileObject(String pathKey, String sFileName) {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			return FileUtil.renameFile(ncs, new FileUtil.PathKey(pathKey, false), sFileName);
		return false;
	}

	public static void onSendTo(String title, String uri) {
		// The exposure check is turned off before sending and back on afterwards, so file Uris can
		// be handed to the chooser. A multiple-Uri failure is caught, so the check is still
		// restored after it.
		if (atLeastApi24())
			disableFileUriExposureCheck();
		if (uri.startsWith("multiple_uri://")) {
			try {
				sendMultipleAudio(title, uri);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		} else
			sendSingleAudio(title, uri);
		if (atLeastApi24())
			enableFileUriExposureCheck();
	}

	public static void onSetGlobalAudioGain(float gain) {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			ncs.postVolume(gain);
	}

	public static void onSetRingtone(String tn, String fn, String rs) {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			ncs.requestSetAsRingtone(tn, fn, rs);
	}

	public static void onSettingChanged(String name) {
		final String message = "onSettingChanged [" + name + "]";
		final NeutronMPService ncs = currentService();
		if (ncs != null)
			ncs.postSettingChanged(name);
	}

	public static void onSettingUpdate(int updcmd) {
		// isPrimaryPackage is recomputed before the command runs. The command needs a current
		// service.
		NeutronMP.isPrimaryPackage = DialogKind.PACKAGE.equals(PACKAGE);
		final NeutronMPService ncs = currentService();
		if (ncs != null)
			ncs.handleCommand(updcmd);
	}

	public static void onShowSoftKeyboard(boolean show, int type) {
		NeutronMPCore neutronMPCore = getCore();
		if (neutronMPCore != null)
			neutronMPCore.postSoftInput(show, type);
	}

	public static void onSleepInterrupt() {
		NeutronMPCore neutronMPCore = getCore();
		if (neutronMPCore != null) {
			neutronMPCore.wakeRendering();
		}
	}

	/**
	 * The art bytes are passed to the service as received.
	 */
	public static void onTrackAlbumArtUpdated(String pathKey, byte[] art) {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			ncs.postArtwork(pathKey, art);
	}

	public static void onTrackProgressUpdated(int hours, int minutes, int seconds, int totalHours, int totalMinutes, int totalSeconds, int state, long startTime, long endTime) {
		final NeutronMPService ncs = currentService();
		if (ncs != null)
			ncs.postPlaybackInfo(hours, minutes, seconds, totalHours, totalMinutes, totalSeconds, state, startTime, endTime);
	}

	public static void onTrackRatingUpdated(long trackId, int rating) {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			ncs.postTrackRating(trackId, rating);
	}

	public static void onTrackStateUpdated(int state, long trackId, String title, String artist, String album,
									String path, long position, long remaining, int trackNumber, int trackCount) {
		NeutronMPService ncs = currentService();
		if (ncs != null)
			// postTrackInfo takes album, artist, title, artwork (path) in that order.
			ncs.postTrackInfo(state, trackId, album, artist, title, path, position, remaining, trackNumber, trackCount);
	}

	/**
	 * Hour and minute reach the service exactly as the engine sent them, without HourClock
	 * conversion.
	 */
	public static void onWakeTimerSet(boolean enabled, int hour, int minute) {
		NeutronMPService ncs = currentService();
		if (ncs != null) {
			ncs.setWakeTimer(enabled, hour, minute);
		}
	}

}
