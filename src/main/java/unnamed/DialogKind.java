/*
 * Two mutable statics that start with defaults and are overwritten once from the application
 * context.
 */
package unnamed;

import android.content.Context;

/**
 * The program's identity as its dialogs show it: the package it runs as and the title of its
 * error dialog (NeutronMPCore's MSG_ID_CREATION_ERROR).
 * NeutronMP copies PACKAGE when its class loads, before init runs, and compares the two again in
 * onSettingUpdate (isPrimaryPackage). So PACKAGE starts as the program's own package name and
 * init replaces it with the package actually running.
 */
public class DialogKind {

	/**
	 * Not final, so init can replace it; code that copied it earlier keeps the old value.
	 */
	public static String PACKAGE = "com.ralbenex.mp";

	/**
	 * Null until init runs; a dialog given a null title shows none.
	 */
	public static String errorTitle = null;

	/**
	 * Called once from NeutronMP.onCreate with the application.
	 */
	public static void init(final Context context) {
		PACKAGE = context.getPackageName();
		// Needs a Context that can resolve string resources.
		errorTitle = context.getString(StringIds.app_name);
	}
}
