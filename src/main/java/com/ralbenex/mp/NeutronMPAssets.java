/*
 * Copies the app's bundled assets out of the APK into folders on the device and reports splash
 * progress while doing so. extractAssets is the entry point: it checks the given root, creates the
 * public and cache folders, gets the private home folder and decides whether existing files are
 * overwritten. It then runs the doc, image, font and free-font copies in that order. Each copy
 * goes through extractAsset, which writes one file, and the first failure stops the whole run. The
 * folder paths and the overwrite flag are instance state set by extractAssets and read by the copy
 * methods, so those methods depend on it having run first.
 */
package com.ralbenex.mp;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NeutronMPAssets {
	/**
	 * Source of the asset manager, the private home folder and the fallback cache folder, so it
	 * must be non-null for extractAsset, initHomeDirectory and the cache fallback.
	 */
	Context context = null;

	public NeutronMPAssets(Context ctx) {
		this.context = ctx;
		// Until extractAssets recomputes this flag, only missing files are copied.
		this.forceExtract = false;
	}
	
	/**
	 * Copies the asset named asset to folder/name and returns true when the target is in place.
	 * The folder is created first. When forceExtract is off, an existing regular file at the
	 * target is kept as is and counts as success. An IOException while opening, reading or writing
	 * makes it return false.
	 */
	private boolean extractAsset(String asset, String folder, String name)
	{
		if (!ensureDirectory(folder, false)) return false;

		String finalFileName = folder + "/" + name;
		if (!forceExtract) {
			File file = new File(finalFileName);
			boolean fileExists = file.exists() && file.isFile();
			if (fileExists) return true;
		}
		
		InputStream iStream = null;
		FileOutputStream fOut = null;
		try {
			iStream = context.getAssets().open(asset);
			if (iStream != null) {
	            fOut = new FileOutputStream(finalFileName);
	            // Copies in 1024-byte chunks. read returns -1 at end of stream, and a count of
	            // zero also ends the loop.
	            byte[] buffer = new byte[1024];
	            int count;
	            while (true) {
	                count = iStream.read(buffer, 0, buffer.length);
	                if (count <= 0) break;
	                fOut.write(buffer, 0, count);
	            } 
				// Closes both streams on the normal path. When an IOException is thrown, the catch
				// block closes whichever of them were opened.
				iStream.close();
				fOut.close();	

				Logger.info("NeutronMP", "Extracted - file[" + name + "] to[" + folder + "]");
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			FileUtil.closeQuietly(fOut);
			FileUtil.closeQuietly(iStream);
		}		
		return false;
	}

	/**
	 * Returns true when dirName exists or can be created, and writing to it passes any installed
	 * security manager's check. Any existing path passes the first test. With needDeleteOnExit the
	 * JVM is asked to remove it at exit, which for a directory happens only if it is empty by
	 * then.
	 */
	private static boolean ensureDirectory(String dirName, boolean needDeleteOnExit) {
		boolean result = false;
		File dir = null;
		try {
			dir = new File(dirName);
			if (dir.exists() == false && dir.mkdirs() == false) {
				Logger.info("NeutronMP", "Could not create directory: " + dirName);
				result = false;
			} else {
				if(needDeleteOnExit == true) dir.deleteOnExit();
				// checkWrite throws SecurityException when writing is denied, and the catch turns
				// that into false.
				if(System.getSecurityManager() != null) System.getSecurityManager().checkWrite(dirName);
				result = true;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Splash progress. NeutronMPCore.setProgress(int) is Activity's own (instance) method, so the
	 * value goes to the live launcher activity's postProgressUpdate; without one nothing is shown.
	 */
	private static void setProgress(int percent) {
		NeutronMPCore core = NeutronMP.getCore();
		if (core != null && core.handler != null) core.postProgressUpdate(percent);
	}

	private boolean extractImages()
	{
		String assets[] = {
				"arrow_down_x50.png",
				"arrow_up_x50.png",
				"back_progress_pct.png",
				"button_ld_green_off.png",
				"button_ld_green_on.png",
				"button_next_off.png",
				"button_next_on.png",
				"button_play_on.png",
					"button_play_small_on.png",
				"button_prev_off.png",
				"button_prev_on.png",
				"button_rd_off.png",
				"button_rd_on.png",
				"button_sq_off.png",
				"button_sq_on.png",
				"button_stop_on.png",
					"button_stop_small_on.png",
				"label_crossfeed.png",
				"label_eq.png",
				"label_eq_long.png",
				"label_fade.png",
				"label_fadein.png",
				"label_fadeinout.png",
				"label_fadeout.png",
				"label_gain.png",
				"label_loop.png",
				"label_mute.png",
				"label_next.png",
				"label_pct.png",
				"label_preamp.png",
				"label_prev.png",
				"label_shuffle.png",
					"label_sleep.png",
					"label_wake.png",
				"led_off.png",
				"led_on.png",
				"lock.png",
				"plist_panel_entry.png",
				"slider2_background.png",
				"slider2_button_000000.png",
				"slider2_button_DF0000.png",
				"slider_background.png",
				"slider_button_000000.png",
				"slider_button_99FF33.png",
				"slider_button_99FF33_ng.png",
				"slider_button_FFFFCC.png",
				"slider_button_FFFFCC_ng.png",
					
					"anchor.png",
					"arrow_panel.png",
					"back_display_normal.png",
					"button_sq_2x_on.png",
					"button_sq_2x_off.png",
					
					"icon_vinyl.png",
					"icon_guitar.png",
					"icon_clef.png",
					"icon_artist.png",
					"icon_vmic.png",
					"icon_plist.png",
					"plist_panel.png",
					"plist_panel_hider_bottom.png",
					"plist_panel_hider_top.png",
					"icon_folder.png",
					"art.png",
					"icon_timer_large.png",
					
					"button_sq_2x_slim_on.png",
					"button_sq_2x_slim_off.png",
					"button_sq_2x_slim_selection.png",
					"button_sq_2x_slim_vert_on.png",
					"button_sq_2x_slim_vert_off.png",
					"button_sq_2x_slim_vert_selection.png",
					"button_sq_2x_slim_vert_r_on.png",
					"button_sq_2x_slim_vert_r_off.png",
					"button_sq_2x_slim_vert_r_selection.png",
					
					"button_up_on.png",
					"button_up_off.png",
					"button_down_on.png",
					"button_down_off.png",
					"icon_timer.png",
					"icon_gear.png"
		};
		String destDir = homeDir + "/media";
		// Spreads 20 percentage points over the image list, so the bar moves from 30 toward 50
		// during this step, one report before each copy.
		float progress = 20.f / assets.length;
		for (int i = 0; i < assets.length; i++) {
			setProgress((int)(30.f + i*progress));
			if(!extractAsset(assets[i], destDir, assets[i])) return false;
		}
		return true;
	}
	
	private boolean extractFonts()
	{
		String assets[] = {
			"DigitalReadoutExpUpright.ttf",
			"DigitalReadoutThickUpright.ttf",
			"DigitalReadoutUpright.ttf",
			"DejaVuSansCondensed.ttf",
			"DejaVuSansCondensed-Bold.ttf"
		};
		String destDir = homeDir + "/media/font";
		// Five fonts at 4 points each report 50, 54, 58, 62 and 66 before each copy.
		float progress = 20.f / assets.length;
		for (int i = 0; i < assets.length; i++) {
			setProgress((int)(50.f + i*progress));
			if(!extractAsset(assets[i], destDir, assets[i])) return false;
		}
		return true;		
	}
	
	private boolean extractFreeFonts()
	{
		String assets[] = {
			"AUTHORS",
			"ChangeLog",
			"COPYING",
			"CREDITS",
			"FreeSans.ttf",
			"FreeSansBold.ttf",
			"INSTALL",
			"README"
		};
		String destDir = homeDir + "/media/font/freefont-20100919";

		// Eight files at 2.5 points each. The int cast truncates, giving 70, 72, 75, 77, 80, 82,
		// 85 and 87.
		float progress = 20.f / assets.length;
		for (int i = 0; i < assets.length; i++) {
			setProgress((int)(70.f + i*progress));
			if(!extractAsset(assets[i], destDir, assets[i])) return false;
		}
		return true;		
	}

	private boolean extractDocs()
	{
		String assets[] = {
			"EULA.txt"
		};
		// Docs go under the public folder rather than the private home folder, and this step
		// reports no progress of its own.
		String destDir = publicDir + "/doc";

		for (int i = 0; i < assets.length; i++) {
			if(!extractAsset(assets[i], destDir, assets[i])) return false;
		}
		return true;		
	}

	/**
	 * Sets up the folders under the given root and extracts the bundled assets.
	 * The public folder is root/Android/data/com.ralbenex.mp and holds plugins and docs.
	 * The cache folder is the public folder's cache, or the app's own cache folder if that fails.
	 * The home folder is the app's private "home" folder and holds the media files.
	 */
	public final boolean extractAssets(String root) {
		// A null root, or one that is not an existing directory, fails before any field is set.
		// rootFolder is only assigned once the directory check passes.
		if(root == null) return false;

		String path;

		File dir = new File(root);
		if(dir.exists() && dir.isDirectory()) {			
			rootFolder = root;
			Logger.debug("NeutronMP", "using as home folder [" + rootFolder + "]");
		} else {
			return false;
		}

		publicDir = rootFolder + "/Android/data/" + "com.ralbenex.mp";

		// If the public folder cannot be made, publicDir is set to an empty string and the method
		// returns false below without trying the cache folder.
		boolean isOk = ensureDirectory(publicDir, false);
		if (isOk) {
			Logger.info("NeutronMP", "Using public directory: " + publicDir);
		} else {
			publicDir = "";
		}

		if (isOk) {
			cacheDir = rootFolder + "/Android/data/" + "com.ralbenex.mp" + "/cache";
			// The cache folder is marked for deletion at exit. If it cannot be made, the Context's
			// own cache folder is used instead and counts as success.
			isOk = ensureDirectory(cacheDir, true);
			if (isOk) {
				Logger.info("NeutronMP", "Using cache directory: " + cacheDir);
			} else {
				File f = context.getCacheDir();
				if (f != null) {
					isOk = true;
					cacheDir = f.getAbsolutePath();
					Logger.info("NeutronMP", "Using cache directory: " + cacheDir);
				} else {
					cacheDir = "";
				}
			}
		}
		if (!isOk) return false;

		// homeDir must be set here, before the copy steps, because they build their target paths
		// from it.
		if (initHomeDirectory() == false) return false;
		// At DEBUG log level every asset is rewritten. Otherwise files are overwritten only when
		// NeutronMP.EXTAssetsNeedUpdate reports so for homeDir.
		if (Logger.level == Logger.DEBUG)
			forceExtract = true;
		else
			forceExtract = NeutronMP.EXTAssetsNeedUpdate(homeDir);
		
		externalRoot = rootFolder;

		setProgress(1);

		//plug-ins ------------------------------------------
		path = publicDir + "/plugins";
		Logger.info("NeutronMP", "creating folder [" + path + "]");
		setProgress(10);
		File plugins = new File(path);
		// A plugins folder that cannot be made is only logged as a warning, and the run continues.
		if (plugins.exists() == false) {
			plugins.mkdirs();
		}
		if (plugins.exists() == false || plugins.isDirectory() == false) {
			Logger.warn("NeutronMP", "failed creating Plugins folder [" + path + "]");
		}
		
		//docs ------------------------------------------
		path = publicDir + "/doc";
		Logger.info("NeutronMP", "creating folder [" + path + "]");
		setProgress(20);
		File doc = new File(path);
		Logger.debug("NeutronMP", "extracting Docs to: " + doc.getAbsolutePath());
		// Each copy step ends the run with false on failure. Later steps are skipped, and files
		// already copied stay on disk.
		if(!extractDocs()) {
			Logger.error("NeutronMP", "failed extracting Doc assets.");
			return false;
		}

		//images ------------------------------------------
		path = homeDir + "/media";
		Logger.info("NeutronMP", "creating folder [" + path + "]");
		File image = new File(path);
		setProgress(30);

		Logger.info("NeutronMP", "extracting Images to: " + image.getAbsolutePath());
		if(!extractImages()) {
			Logger.error("NeutronMP", "failed extracting Image assets.");
			return false;
		}
		
		// Each fixed value marks the start of the next step's range, so the bar reads 1, 10, 20,
		// 30, 50 and 70. The last value reported is 87, from the free-font loop.
		setProgress(50);
		Logger.info("NeutronMP", "extracting Fonts to: " + image.getAbsolutePath());
		if(!extractFonts()) {
			Logger.error("NeutronMP", "failed extracting Font assets.");
			return false;
		}
		setProgress(70);
		Logger.info("NeutronMP", "extracting FreeFonts to: " + image.getAbsolutePath());
		if(!extractFreeFonts()) {
			Logger.error("NeutronMP", "failed extracting FreeFont assets.");
			return false;
		}
		
		return true;
	}

	private String rootFolder;
	/**
	 * Null until initHomeDirectory succeeds.
	 */
	public String homeDir;
	public String cacheDir;
	/**
	 * Empty string when the public folder could not be created.
	 */
	public String publicDir;
	public String externalRoot;
	private boolean forceExtract;
	
	public final boolean initHomeDirectory() {
		// Context.getDir creates the folder if it is missing. A null result is the only failure
		// handled here, and it leaves homeDir unchanged.
		File dir = context.getDir("home", Context.MODE_PRIVATE);
		if(dir != null) {
			homeDir = dir.getAbsolutePath();
			Logger.info("NeutronMP", "Using home directory: " + homeDir);
			return true;
		}
		return false;
	}
}
