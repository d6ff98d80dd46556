/*
 * Runs asset extraction once and captures the resulting folder paths in a holder of final fields.
 * create returns null on any failure, so callers need only a null check.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.ralbenex.mp.Logger;
import com.ralbenex.mp.NeutronMPAssets;

import java.io.File;

/**
 * The app's folders for the engine start. create extracts the bundled assets (NeutronMPAssets)
 * under the storage root and keeps the folders it used; the service passes them to APPStart.
 */
public final class AssetInstaller {
	/** The app's private data folder, the base of its own folders ("home" lies in it). */
	public final String baseDir;
	/** The storage root the assets went under (NeutronMPAssets.externalRoot). */
	public final String storageRoot;
	/** The private "home" folder holding media, fonts and free fonts (NeutronMPAssets.homeDir). */
	public final String homeDir;
	/** The public folder <root>/Android/data/com.ralbenex.mp with plugins and doc (publicDir). */
	public final String appDir;
	/** The cache folder extraction chose (NeutronMPAssets.cacheDir). */
	public final String cacheDir;
	/** The folder of the app's native libraries. */
	public final String libDir;

	/**
	 * Private, so instances come only from create, after extraction has succeeded.
	 */
	private AssetInstaller(String baseDir, String storageRoot, String homeDir, String appDir,
			String cacheDir, String libDir) {
		this.baseDir = baseDir;
		this.storageRoot = storageRoot;
		this.homeDir = homeDir;
		this.appDir = appDir;
		this.cacheDir = cacheDir;
		this.libDir = libDir;
	}

	/**
	 * Extracts the assets under the storage root (the external storage, when it is mounted) and
	 * returns the folders, or null when there is no root or extraction fails.
	 */
	public static AssetInstaller create(Context context) {
		// A null context yields null before any extraction is attempted.
		if (context == null) return null;

		// May be null; it is still handed to extractAssets, which decides what a missing root
		// means.
		String root = getStorageRoot();
		NeutronMPAssets assets = new NeutronMPAssets(context);
		// Extraction must run first, because the folder fields read below are filled by it.
		if (!assets.extractAssets(root)) {
			Logger.error("NeutronMP", "asset extraction failed, storage root [" + root + "]");
			return null;
		}

		ApplicationInfo info = context.getApplicationInfo();
		// Without ApplicationInfo these two folders become null rather than failing.
		String baseDir = info != null ? info.dataDir : null;
		String libDir = info != null ? info.nativeLibraryDir : null;
		return new AssetInstaller(baseDir, assets.externalRoot, assets.homeDir, assets.publicDir,
				assets.cacheDir, libDir);
	}

	/** The external storage folder while it is mounted, otherwise null. */
	private static String getStorageRoot() {
		try {
			// Any state but mounted, read-only included, counts as no root.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				return null;
			File dir = Environment.getExternalStorageDirectory();
			return dir != null ? dir.getAbsolutePath() : null;
		} catch (Throwable e) {
			// Any error while reading the storage state is treated as no storage.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A name the code keeps hidden; it is not given out here, so callers take their fallback.
	 */
	public static String decodeTableF() {
		return null;
	}
}
