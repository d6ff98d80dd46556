package com.ralbenex.mp;

/*
 * STAND-IN for the native engine libneutronmp (System.loadLibrary("neutronmp") in NeutronMP).
 * There is no native library under Robolectric. This Robolectric shadow of NeutronMP replaces the
 * static block that loads the library and answers every `native` method of NeutronMP in plain Java:
 *   - settings kept in memory (APPSettingGet / APPSettingSet), an unset setting reads as "";
 *   - strings (APPStringGet) from a small table of the text keys the program asks for;
 *   - APPStart answers startResult (1, started, unless a test sets another); the other boolean
 *     answers are "done";
 *   - the media-library browse tree (APPMlibTreeLeaf, behind NeutronMP.browseTreeLeaf /
 *     playTreeLeaf) built from the folders the program gives with APPUserFolder: their real
 *     sub-folders and audio files;
 *   - every call recorded in `calls` as "NAME arg1 arg2 ..." (e.g. "COREAction 0 12 0 0"), so a
 *     test or a try can read what the program asked of the engine. APPRunOneFrame is counted in
 *     `frames` instead of recorded.
 * It draws nothing, plays nothing and calls nothing back. Registered for all tests with
 * shadows=com.ralbenex.mp.ShadowNeutronMP in robolectric.properties; reset() between tests.
 */

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.DialogKind;

// It extends ShadowApplication because NeutronMP is the Application: Robolectric then still finds
// an application shadow on it.
@Implements(NeutronMP.class)
public class ShadowNeutronMP extends ShadowApplication {

	/** Every call the program made, oldest first: "NAME arg1 arg2 ...". */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	/** The engine's settings (name to value). */
	public static final Map<String, String> settings = Collections.synchronizedMap(new HashMap<String, String>());

	/** The engine's texts (key to text), APPStringGet. */
	public static final Map<String, String> strings = Collections.synchronizedMap(new HashMap<String, String>());

	/** The user folders given with APPUserFolder(folder, true, …), in the order given. */
	public static final List<String> folders = new CopyOnWriteArrayList<String>();

	/** Answer of UIOnBackButton: false means the engine's UI is at its top level. */
	public static volatile boolean backHandled = false;

	public static volatile boolean started = false;
	/** What APPStart answers: 1 is started, any other value a failure code. */
	public static volatile int startResult = 1;
	public static volatile int frames = 0;
	public static volatile NeutronMPService startedBy = null;

	/** The file or folder the last "play" of a browse-tree id resolved to, or null. */
	public static volatile String lastPlayed = null;

	/** Audio files the browse tree lists, by extension. */
	public static final Set<String> AUDIO_EXTENSIONS = new HashSet<String>(Arrays.asList("mp3", "mp2", "flac",
			"ogg", "oga", "opus", "wav", "m4a", "m4b", "mp4", "aac", "wma", "ape", "wv", "mpc", "aif", "aiff",
			"dsf", "dff", "mka", "tta", "ac3", "dts", "caf", "spx", "mod", "xm", "it", "s3m"));

	static {
		defaultStrings();
	}

	/** Clears the calls, settings, folders and state, and restores the string table. */
	public static void reset() {
		calls.clear();
		settings.clear();
		strings.clear();
		defaultStrings();
		folders.clear();
		backHandled = false;
		started = false;
		startResult = 1;
		frames = 0;
		startedBy = null;
		lastPlayed = null;
	}

	/** The recorded calls of one native, e.g. callsTo("COREAction"). */
	public static List<String> callsTo(final String name) {
		final List<String> result = new ArrayList<String>();
		for (final String call : calls) {
			if (call.equals(name) || call.startsWith(name + " "))
				result.add(call);
		}
		return result;
	}

	/**
	 * A change made in the engine's own UI: the engine stores it and reports it to the program
	 * through NeutronMP.onSettingChanged, as the real engine does.
	 */
	public static void changeSetting(final String name, final String value) {
		settings.put(name, value);
		NeutronMP.onSettingChanged(name);
	}

	// The texts of the keys the program asks the engine for, worded as the app's own strings.xml.
	private static void defaultStrings() {
		strings.put("LBL__ONGOING_TASK", "Ongoing task");
		strings.put("DLG_UI__PNOW_TITLE", "Now playing");
		strings.put("DLG_WAKE__NOTIFICATION_TITLE", "Wake timer");
		strings.put("DLG_STGS__WAKE_TITLE", "Wake timer");
		strings.put("BGTaskDesc", "Working now");
		strings.put("LBL__RNGT", "Ringtone");
	}

	private static void record(final Object... parts) {
		final StringBuilder sb = new StringBuilder();
		for (final Object part : parts) {
			if (sb.length() != 0)
				sb.append(' ');
			sb.append(part);
		}
		calls.add(sb.toString());
	}

	/**
	 * Replaces NeutronMP's static block, which loads the native library, and so must give every
	 * static field of NeutronMP the value its declaration gives (keep in step with NeutronMP).
	 */
	@Implementation
	protected static void __staticInitializer__() {
		NeutronMP.PACKAGE = DialogKind.PACKAGE;
		NeutronMP.isPrimaryPackage = true;
		NeutronMP.hasTelephony = false;
		NeutronMP.sdkInt = android.os.Build.VERSION.SDK_INT;
		NeutronMP.serviceRef = null;
		NeutronMP.lock = new Object();
		NeutronMP.listener = null;
		NeutronMP.callback = null;
		NeutronMP.license = null;
	}

	@Implementation
	protected static int APPStart(NeutronMPService service, int sdk, int source, int width, int height, String locale,
			String manufacturer, String model, String deviceInfo, String dataDir, String cacheDir, String filesDir,
			String externalDir, String libraryDir, String version, String installer) {
		record("APPStart", sdk, source, width, height, locale, manufacturer, model, deviceInfo, dataDir, cacheDir,
				filesDir, externalDir, libraryDir, version, installer);
		started = startResult == 1;
		startedBy = service;
		return startResult;
	}

	@Implementation
	protected static void APPStop() {
		record("APPStop");
		started = false;
	}

	@Implementation
	protected static boolean APPIsReadyToTerminate(int one) {
		record("APPIsReadyToTerminate", one);
		return true;
	}

	@Implementation
	protected static boolean APPNotify(boolean show, boolean playing, boolean sticky, boolean update, String title,
			String artist, String album, String artPath) {
		record("APPNotify", show, playing, sticky, update, title, artist, album, artPath);
		return true;
	}

	@Implementation
	protected static String APPSettingGet(String name) {
		record("APPSettingGet", name);
		final String value = settings.get(name);
		return (value != null) ? value : "";
	}

	@Implementation
	protected static void APPSettingSet(String name, String value, boolean apply) {
		record("APPSettingSet", name, value, apply);
		if (name != null)
			settings.put(name, value);
	}

	@Implementation
	protected static String APPStringGet(String key) {
		record("APPStringGet", key);
		return strings.get(key);
	}

	@Implementation
	protected static void APPUserFolder(String folder, boolean enabled, boolean rescan) {
		record("APPUserFolder", folder, enabled, rescan);
		if (folder == null)
			return;
		if (enabled) {
			if (!folders.contains(folder))
				folders.add(folder);
		} else
			folders.remove(folder);
	}

	@Implementation
	protected static Object[] APPMlibTreeLeaf(String pth, String comm) {
		record("APPMlibTreeLeaf", pth, comm);
		if ("play".equals(comm)) {
			lastPlayed = resolvePlay(pth);
			return null;
		}
		return browse(pth);
	}

	@Implementation
	protected static int APPRunOneFrame() {
		frames++;
		return 0;
	}

	@Implementation
	protected static void COREAction(int p, int cmd, int rc, long idx) {
		record("COREAction", p, cmd, rc, idx);
	}

	@Implementation
	protected static void COREClipboardResult(String text) {
		record("COREClipboardResult", text);
	}

	@Implementation
	protected static void COREOnPlayFile(String path, int mode) {
		record("COREOnPlayFile", path, mode);
	}

	@Implementation
	protected static void COREUsbDevice(String usbDevice, long id, boolean arg) {
		record("COREUsbDevice", usbDevice, id, arg);
	}

	@Implementation
	protected static void INPOnMouseWheel(final int amount) {
		record("INPOnMouseWheel", amount);
	}

	@Implementation
	protected static void INPOnTouchDown(final int pointerId, final float x, final float y, final float s) {
		record("INPOnTouchDown", pointerId, x, y, s);
	}

	@Implementation
	protected static void INPOnTouchMove(final int pointerId, final float x, final float y, final float s) {
		record("INPOnTouchMove", pointerId, x, y, s);
	}

	@Implementation
	protected static void INPOnTouchUp(final int pointerId, final float x, final float y, final float s) {
		record("INPOnTouchUp", pointerId, x, y, s);
	}

	/** True when the folder holds no files yet (first install), so the assets are written. */
	@Implementation
	protected static boolean EXTAssetsNeedUpdate(String p) {
		record("EXTAssetsNeedUpdate", p);
		final String[] names = (p != null) ? new File(p).list() : null;
		return names == null || names.length == 0;
	}

	@Implementation
	protected static boolean UIOnBackButton() {
		record("UIOnBackButton");
		return backHandled;
	}

	@Implementation
	protected static void UIOnDisplaySize(int w, int h, int sources, int format) {
		record("UIOnDisplaySize", w, h, sources, format);
	}

	@Implementation
	protected static void UIOnOrientationReverse(boolean flags) {
		record("UIOnOrientationReverse", flags);
	}

	@Implementation
	protected static boolean UIOnVisible(boolean v, boolean visible, boolean preLeft) {
		record("UIOnVisible", v, visible, preLeft);
		return true;
	}

	@Implementation
	protected static boolean UIRestart() {
		record("UIRestart");
		return true;
	}

	/* The browse tree.
	 * "root" lists one group per user folder, id "f<i>" (i = its place in `folders`). A group lists
	 * its sub-folders as groups "d<k>" and its audio files as items "<k>" (k = place in the sorted
	 * listing). NeutronMPMediaBrowserService makes a child group's id "<parent>;<id>" and an item's
	 * media id "<id>!<parent>", e.g. "root;f0;d1" and "2!root;f0;d1". */

	private static NeutronMPMediaBrowserService.MlibItem[] browse(final String id) {
		final List<NeutronMPMediaBrowserService.MlibItem> items = new ArrayList<NeutronMPMediaBrowserService.MlibItem>();
		if (id == null || id.length() == 0 || id.equals("root")) {
			int i = 0;
			for (final String folder : folders) {
				final File f = new File(folder);
				final String name = f.getName().length() != 0 ? f.getName() : folder;
				items.add(item("f" + i, name, folder, true));
				i++;
			}
		} else {
			final File dir = resolveDir(id);
			if (dir == null)
				return null;
			final List<File> dirs = subfolders(dir);
			for (int k = 0; k < dirs.size(); k++)
				items.add(item("d" + k, dirs.get(k).getName(), dirs.get(k).getPath(), true));
			final List<File> files = audioFiles(dir);
			for (int k = 0; k < files.size(); k++)
				items.add(item(String.valueOf(k), title(files.get(k)), dir.getName(), false));
		}
		return items.toArray(new NeutronMPMediaBrowserService.MlibItem[0]);
	}

	/** A media id "<k>!<parent>" is the k-th audio file of the parent's folder; a group id plays its folder. */
	private static String resolvePlay(final String mediaId) {
		if (mediaId == null)
			return null;
		final int bang = mediaId.indexOf('!');
		if (bang < 0) {
			final File dir = resolveDir(mediaId);
			return dir != null ? dir.getPath() : null;
		}
		final File dir = resolveDir(mediaId.substring(bang + 1));
		if (dir == null)
			return null;
		try {
			final int k = Integer.parseInt(mediaId.substring(0, bang));
			final List<File> files = audioFiles(dir);
			return (k >= 0 && k < files.size()) ? files.get(k).getPath() : null;
		} catch (final NumberFormatException e) {
			return null;
		}
	}

	/** The folder of a group id "root;f<i>;d<k>;…", or null. */
	private static File resolveDir(final String id) {
		final String[] parts = id.split("[;|]");
		if (parts.length < 2 || !parts[0].equals("root"))
			return null;
		File dir = null;
		try {
			for (int n = 1; n < parts.length; n++) {
				final String part = parts[n];
				if (part.length() < 2)
					return null;
				final int k = Integer.parseInt(part.substring(1));
				if (n == 1 && part.charAt(0) == 'f') {
					if (k < 0 || k >= folders.size())
						return null;
					dir = new File(folders.get(k));
				} else if (n > 1 && part.charAt(0) == 'd') {
					final List<File> dirs = subfolders(dir);
					if (k < 0 || k >= dirs.size())
						return null;
					dir = dirs.get(k);
				} else
					return null;
			}
		} catch (final NumberFormatException e) {
			return null;
		}
		return (dir != null && dir.isDirectory()) ? dir : null;
	}

	private static final Comparator<File> BY_NAME = new Comparator<File>() {
		@Override
		public int compare(final File a, final File b) {
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	private static List<File> subfolders(final File dir) {
		final List<File> result = new ArrayList<File>();
		final File[] list = (dir != null) ? dir.listFiles() : null;
		if (list != null) {
			for (final File f : list) {
				if (f.isDirectory() && !f.getName().startsWith("."))
					result.add(f);
			}
		}
		Collections.sort(result, BY_NAME);
		return result;
	}

	private static List<File> audioFiles(final File dir) {
		final List<File> result = new ArrayList<File>();
		final File[] list = (dir != null) ? dir.listFiles() : null;
		if (list != null) {
			for (final File f : list) {
				final String name = f.getName();
				final int dot = name.lastIndexOf('.');
				if (f.isFile() && !name.startsWith(".") && dot > 0
						&& AUDIO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.US)))
					result.add(f);
			}
		}
		Collections.sort(result, BY_NAME);
		return result;
	}

	/** A file's title: its name without the extension. */
	private static String title(final File f) {
		final String name = f.getName();
		final int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static NeutronMPMediaBrowserService.MlibItem item(final String id, final String title,
			final String subtitle, final boolean group) {
		final NeutronMPMediaBrowserService.MlibItem item;
		try {
			// MlibItem is an inner class; the engine makes it without the browser service, which
			// may not exist yet, so it is made through its constructor with the current instance
			// or null.
			final Constructor<NeutronMPMediaBrowserService.MlibItem> c = NeutronMPMediaBrowserService.MlibItem.class
					.getDeclaredConstructor(NeutronMPMediaBrowserService.class);
			c.setAccessible(true);
			item = c.newInstance(NeutronMPMediaBrowserService.getInstance());
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
		item.id = id;
		item.title = title;
		item.subtitle = subtitle;
		item.icon = null;
		item.group = group;
		return item;
	}
}
