/*
 * An Android activity that shows the player's render surface and connects it to a bound background
 * service. onStart builds a splash with a progress bar. onResume queues a delayed startup that
 * asks for storage, starts the service in the foreground and binds to it. The service then reports
 * progress, and at 100 percent scheduleRestore and restoreUi swap the splash for the surface. Most
 * cross-thread requests are wrapped as Runnables in CoreHandler messages with per-purpose ids, so
 * each id can be cancelled or cleared. Screen settings come from the service's feature flags, with
 * fixed defaults while no service exists. Keys, characters and soft-keyboard edits become input
 * codes sent to the service.
 */
package com.ralbenex.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.DialogKind;
import unnamed.RenderManager;
import unnamed.StorageUtils;
import unnamed.WeakHandlerBase;
import unnamed.WindowUtils;

public class NeutronMPCore extends Activity {
	/**
	 * Static, so it lasts for the whole process and survives recreated activities: the first
	 * requestStoragePermission call sets it, and every later call returns true without asking
	 * again, whatever the user answered.
	 */
	public static boolean storageRequested;
	/**
	 * Same once-per-process marker for the record-audio request; requestAudioPermission with
	 * requestedOnly true returns true at once when it is already set.
	 */
	public static boolean audioRequested;

	/**
	 * Created by initSurface and destroyed and nulled by releaseSurface; while null the splash or
	 * the blank layout is on screen, and input, orientation and keep-screen-on calls skip the
	 * surface.
	 */
	public RenderManager surface;
	public RelativeLayout rootLayout;
	public View splashView;
	public ProgressBar progressBar;
	public TextView progressText;
	/**
	 * Highest percent shown on the splash; postProgressUpdate ignores values not above it, so the
	 * bar only moves forward.
	 */
	public int progress = 0;

	/**
	 * Set in onServiceConnected and cleared by onServiceDisconnected and releaseServiceAndUnbind;
	 * getService falls back to NeutronMP.currentService while this is null.
	 */
	public NeutronMPService service = null;
	/**
	 * Guards bindToService against a second bind and releaseServiceAndUnbind against unbinding a
	 * connection that was never bound.
	 */
	public boolean bound = false;
	/**
	 * Written by postFinish just before finish(); in onDestroy, releaseServiceAndUnbind calls
	 * stopServiceOrDefault when it is true and stopServiceQuietly when it is false.
	 */
	public boolean keepServiceAlive = false;

	/**
	 * Intents that arrive before the service is ready are kept here
	 * and dispatched to the service once it is bound.
	 */
	public List<Intent> pendingIntents = new ArrayList<Intent>();

	/**
	 * Makes showSplash run once per instance; onDestroy clears it, and a failed render start
	 * retries with resetAndRestore only while it is set, otherwise the activity finishes.
	 */
	public boolean initialized = false;
	public CoreServiceConnection serviceConnection = null;
	public CoreHandler handler = null;

	/**
	 * Accent from a dead key, waiting to be combined with the next character; 0 means none is
	 * pending.
	 */
	public int pendingChar = 0;
	/**
	 * Set only when showSoftInput reached the input method; hideSoftInput does nothing while it is
	 * false.
	 */
	public boolean inputShown = false;

	/**
	 * Orientation mode (0 to 4) that was last actually applied; setReverseOrientation recomputes
	 * from it when only the reverse flag changes.
	 */
	public int requestedOrientation = 0;
	public boolean reverseOrientation = false;
	/**
	 * ActivityInfo value last passed to setRequestedOrientation; each setter compares against it
	 * and skips the call when the result would not change. It starts at SENSOR, which
	 * orientationForMode never returns, so the first request is always applied.
	 */
	public int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	/**
	 * Forced orientation mode, 0 when none is forced; while it is non-zero, unforced requests for
	 * any other mode are dropped.
	 */
	public int forcedOrientation = 0;
	/**
	 * Most recent mode asked for, forced or not; postOrientationRequest(0) falls back to it when
	 * forcing is lifted.
	 */
	public int lastOrientationRequest = 0;
	/**
	 * Written by resolveOrientation: 270 in landscape, 0 otherwise.
	 */
	public int rotationDegrees = 0;

	/**
	 * While true, initSurface waits 150 ms before creating the surface; releaseSurface sets it
	 * back to true, so a reissued surface waits again.
	 */
	public boolean delayStart = true;
	/**
	 * True from onResume until onActivityPaused; applyKeepScreenOn will not turn keep-screen-on on
	 * while it is false, and search intents are queued while it is false.
	 */
	public boolean resumed = false;

	/**
	 * Hidden edit field and its holder, created by createInputField when the soft keyboard opens
	 * and dropped by removeInputField; while they exist, key events go to the field first.
	 */
	public LinearLayout inputLayout = null;
	public EditText inputField = null;
	/**
	 * State passed to the last showSoftInput call, reset to 0 when the keyboard is hidden; read
	 * back through getImeState.
	 */
	public int imeState = 0;

	/**
	 * System bar colour used by restoreUi; applySystemUi overwrites it from the "WindowBGColor"
	 * setting.
	 */
	public int backgroundColor = 0xFE000000;
	/**
	 * Alpha paired with backgroundColor; it decides whether the bars are coloured and whether
	 * light bar icons are used.
	 */
	public float backgroundAlpha = 0.0f;
	/**
	 * Set when a runtime permission dialog is opened and cleared at the end of
	 * onRequestPermissionsResult; scheduled permission actions are pushed back while it is set.
	 */
	public boolean permissionPending = false;

	/**
	 * True while the engine's surface is shown to the user (the state told to the service through
	 * setCoreVisible); the service reads it to decide whether to open the UI.
	 */
	public boolean visible = false;

	// message id's
	private final static int MSG_ID_SPLASH_DONE = 0;
	private final static int MSG_ID_EXIT = 1;
	private final static int MSG_ID_FINISH = 2;
	private final static int MSG_ID_SERVICE_CONNECTED = 3;
	private final static int MSG_ID_PROGRESS = 4;
	private final static int MSG_ID_SOFT_INPUT = 5;
	private final static int MSG_ID_START_SERVICE = 6;
	private final static int MSG_ID_TOGGLE_FULLSCREEN_INTERNAL = 7;
	private final static int MSG_ID_CREATION_ERROR = 8;
	private final static int MSG_ID_FAILED_TO_START_RENDER = 9;
	private final static int MSG_ID_CLOSE = 10;
	private final static int MSG_ID_SET_KEEP_SCREEN_ON = 11;
	private final static int MSG_ID_DISPATCH_COMMAND = 12;
	private final static int MSG_ID_NOFORCE_ORIENTATION = 13;
	private final static int MSG_ID_REVERSE_ORIENTATION = 14;
	private final static int MSG_ID_SET_ORIENTATION_INTERNAL = 15;
	private final static int MSG_ID_FULL_ORIENTATION = 16;
	private final static int MSG_ID_RESTORE_UI = 17;
	private final static int MSG_ID_REISSUE_SURFACE = 18;
	private final static int MSG_ID_FINISH_TASK = 19;
	private final static int MSG_ID_DELAYED_STARTUP = 20;
	private final static int MSG_ID_SCHEDULE_ACTION = 21;

	/**
	 * onDestroy removes every message id from 0 up to this value, so it must stay equal to the
	 * highest MSG_ID when one is added.
	 */
	private final static int MSG_ID_LAST = 21;

	// input messages sent to the service
	private final static int INPUT_ENTER = 13;
	/**
	 * First argument of the service's sendInput, sendCharInput and sendCommand calls; the service
	 * decides what each code means.
	 */
	private final static int INPUT_CHAR = 14;
	private final static int INPUT_DELETE = 15;
	private final static int INPUT_KEY = 39;

	// activity request codes
	private final static int REQUEST_DOCUMENT_TREE = 2;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to route each
	 * result.
	 */
	private final static int REQUEST_SERVICE_RESULT = 3;
	private final static int REQUEST_WRITE_SETTINGS = 4;
	private final static int REQUEST_OVERLAY = 5;
	private final static int REQUEST_TASK = 6;
	private final static int REQUEST_APP_SETTINGS = 7;

	// permission request codes
	private final static int PERMISSION_STORAGE = 1;
	/**
	 * Codes passed to requestPermissions; onRequestPermissionsResult switches on them.
	 */
	private final static int PERMISSION_WRITE_SETTINGS = 2;
	private final static int PERMISSION_RECORD_AUDIO = 4;

	/**
	 * Actions recognised by dispatchIntent. The search action also starts with the prefix, so it
	 * reaches service.handleAction, but isHandledByService holds it back while the activity is not
	 * resumed.
	 */
	private final static String INTENT_ACTION_VIEW = "android.intent.action.VIEW";
	private final static String INTENT_ACTION_MEDIA_PLAY_SEARCH = "android.media.action.MEDIA_PLAY_FROM_SEARCH";
	private final static String INTENT_ACTION_PREFIX = "com.ralbenex.mp.ACTION_";
	private final static String INTENT_ACTION_SEARCH = "com.ralbenex.mp.ACTION_SEARCH";

	/**
	 * Maps an orientation mode to an ActivityInfo orientation.
	 * Modes 1 and 2 are portrait, modes 3 and 4 are landscape.
	 */
	@SuppressLint("InlinedApi")
	public static int orientationForMode(int orientation, boolean reverse) {
		int ret = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		// Reverse is ignored below API 9. Example: mode 3 with reverse on API 9 or later gives
		// REVERSE_LANDSCAPE; mode 2 without reverse gives PORTRAIT; mode 0 or any value outside 1
		// to 4 gives UNSPECIFIED, which leaves the choice to the system.
		if (orientation == 1 || orientation == 2) {
			ret = (!NeutronMP.atLeastApi9() || !reverse)
				? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		else if (orientation == 3 || orientation == 4) {
			if (NeutronMP.atLeastApi9() && reverse)
				ret = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
		else {
			ret = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		return ret;
	}

	public boolean isActivityResumed() {
		return resumed;
	}

	public void dispatchCommand(final String command) {
		// Posted to the handler so calls from any thread are handled one after another by
		// dispatchMessage; names that match none of the branches do nothing.
		handler.obtainMessage(MSG_ID_DISPATCH_COMMAND, new Runnable() {
			@Override
			public void run() {
				if ( command.equals("Wallpaper") )
					scheduleRefresh();

				else if ( command.equals("FullScreen") ) {
					// After reapplying the window flags, scheduleRefresh destroys the surface 150
					// ms later and rebuilds it, so the new layout takes effect.
					setFullscreen(isFullScreenOn());
					scheduleRefresh();
				}

				else if ( command.equals("LockScreen") ) {
					applyLockScreenFlags(isScreenLocked());
				}

				else if ( command.equals("AutoRotate") ) {
					// A locked rotation forces mode 0 through lockRotation; otherwise the mode
					// comes from the landscape setting. In both cases the service's own
					// orientation setting wins if it is not -1.
					if (isRotationLocked())
						lockRotation();
					else
						restoreAutoOrientation();
				}

				else if ( command.equals("RotateDockLandscape") ) {
					applyServiceOrientation();
				}
			}
		}).sendToTarget();
	}

	/**
	 * Hands the document-tree picker result to the service; when no service is attached the result
	 * is dropped.
	 */
	public final void forwardActivityResult(int resultCode, Intent intent) {
		NeutronMPService service = this.service;
		if (service != null) {
			service.forwardActivityResult(resultCode, intent);
		}
	}

	/**
	 * Asks for a single frame, and only when a surface exists and its rendering is not suspended.
	 */
	public void wakeRendering() {
		if (surface != null && !surface.isRenderSuspended()) {
			GLSurfaceView glView = surface.getGlView();
			if (glView != null) glView.requestFrame();
		}
	}

	/**
	 * Opens this package's system details page, where the user can grant permissions by hand; a
	 * failed launch is only logged.
	 */
	public final void openAppSettings() {
		try {
			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, REQUEST_APP_SETTINGS);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public final void refreshFullscreen() {
		setFullscreen(isFullScreenOn());
	}

	public void applyOverlaySettings() {
		WindowUtils.onOverlayResult(this, true);
	}

	@TargetApi(23)
	public void onWriteSettingsResult() {
		// The user can come back from the settings screen without granting anything, so the
		// pending action runs only when canWrite now reports true.
		if (NeutronMP.atLeastApi23() && Settings.System.canWrite(this)) {
			runPendingSettingsAction();
		}
	}

	public final void handleLaunchIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();

		if (action == null)
			return;

		String buff = "Action[" + action + "]";

		// The intent goes straight to the service when possible; otherwise it waits in
		// pendingIntents until restoreUi flushes it.
		queueIntent(intent);
	}

	/**
	 * resumed is cleared before suspending, so search intents that arrive from now on are queued
	 * rather than dispatched.
	 */
	public final void onActivityPaused() {
		resumed = false;
		suspendCore();
	}

	/**
	 * Called from restoreUi only after a service check, since dispatchIntent calls the service
	 * directly; the list is cleared afterwards so no intent is sent twice.
	 */
	public final void flushPendingIntents() {
		for (Intent intent : pendingIntents) {
			dispatchIntent(intent);
		}
		pendingIntents.clear();
	}

	public void tryStartup() {
		// While a call is in progress the activity closes instead of starting.
		if (!isNotInCall()) {
			finish();
			return;
		}

		// Nothing exists yet, so this is a first start; a later run with a surface or service goes
		// to the else branch and only schedules a UI restore.
		if (surface == null && service == null) {
			postProgressUpdate(1);

			// When this opens the permission dialog it returns false and startup stops here.
			// Closing the dialog normally resumes the activity, which runs tryStartup again, and
			// since storageRequested is then true the service start goes ahead.
			if (requestStoragePermission()) {
				Handler h = handler;
				if (h != null) {
					// Any start message already queued is removed first, so at most one service
					// start is pending.
					h.removeMessages(MSG_ID_START_SERVICE);
					handler.sendEmptyMessage(MSG_ID_START_SERVICE);
				}
				else {
					// With no handler there is nothing to post to, so the service is started and
					// bound directly.
					requestForegroundService();
					bindToService();
				}
			}
		}
		else {
			// The service or surface already exists, so only the surface UI is brought back after
			// 150 ms.
			scheduleRestore();
		}
	}

	public final void onStartInit() {
		showSplash();
	}

	/**
	 * API 27 and later use the activity methods; older versions set the matching window flags. In
	 * both, showing over the lock screen and turning the screen on follow the same boolean.
	 */
	public final void applyLockScreenFlags(boolean screenOn) {
		if (NeutronMP.atLeastApi27()) {
			setShowOnLockScreen(screenOn);
			return;
		}

		Window window = getWindow();
		if (window != null) {
			int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

			if (screenOn)
				window.addFlags(flags);
			else
				window.clearFlags(flags);
		}
	}

	/**
	 * Returns false only when no service is attached or a single key yields no character, which
	 * also drops any pending accent. Example: a dead acute key stores the accent and returns true;
	 * a following 'e' is merged by KeyEvent.getDeadChar into one accented character and sent with
	 * its key code. If the pair cannot be merged, getDeadChar returns 0, nothing is sent, and the
	 * method still returns true.
	 */
	public final boolean dispatchTextInput(KeyEvent event, boolean multiple) {
		if (service == null) return false;

		if (!multiple) {
			int unicodeChar = event.getUnicodeChar();

			if (unicodeChar == 0) {
				pendingChar = 0;
				return false;
			}

			// dead key: remember the accent and combine it with the next character
			if ((unicodeChar & KeyCharacterMap.COMBINING_ACCENT) != 0) {
				pendingChar = unicodeChar & KeyCharacterMap.COMBINING_ACCENT_MASK;
				return true;
			}

			if (pendingChar != 0) {
				unicodeChar = KeyEvent.getDeadChar(pendingChar, unicodeChar);
				pendingChar = 0;
			}

			if (unicodeChar != 0) {
				service.sendCharInput(INPUT_CHAR, unicodeChar, event.getKeyCode());
			}
		}
		else {
			String characters = event.getCharacters();
			if (characters != null) {
				for (int i = 0; i < characters.length(); i++) {
					// Each UTF-16 unit is sent on its own, so a character outside the Basic
					// Multilingual Plane arrives at the service as two inputs.
					service.sendInput(INPUT_CHAR, characters.charAt(i));
				}
			}
		}

		return true;
	}

	@TargetApi(27)
	public final void setShowOnLockScreen(boolean screenOn) {
		setShowWhenLocked(screenOn);
		setTurnScreenOn(screenOn);
	}

	/**
	 * A ringtone choice that was waiting for write-settings access is applied once and then
	 * cleared, so a later grant does not apply it again.
	 */
	public final void runPendingSettingsAction() {
		NeutronMPService service = this.service;
		if (service != null) {
			NeutronMPService.TrackInfo action = service.pendingRingtone;
			if (action != null) {
				service.setAsRingtone(action, false);
				this.service.pendingRingtone = null;
			}
		}
	}

	/**
	 * Mode 0 maps to UNSPECIFIED, unless the service's orientation setting replaces it inside
	 * applyOrientation.
	 */
	public final void lockRotation() {
		if (surface != null) {
			surface.lockRotation();
		}
		applyOrientation(0);
	}

	@TargetApi(21)
	public void openDocumentTree(boolean localOnly, Uri initialUri) {
		Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
		intent.putExtra("android.content.extra.FANCY", true);
		intent.putExtra("android.content.extra.SHOW_FILESIZE", true);
		intent.putExtra("android.intent.extra.LOCAL_ONLY", localOnly);
		if (initialUri != null) {
			intent.putExtra("android.provider.extra.INITIAL_URI", initialUri);
		}
		try {
			startActivityForResult(intent, REQUEST_DOCUMENT_TREE);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Nothing happens, and inputShown stays false, unless there is an input method manager and a
	 * surface with a GL view. createInputField returns early when the field already exists, so
	 * repeated calls reuse it.
	 */
	public final void showSoftInput(int metaState) {
		imeState = metaState;
		InputMethodManager imm =
			(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		if (imm != null) {
			if (surface != null
				&& surface.getGlView() != null
			) {
				// When the field exists, the keyboard is tied to its window and the field takes
				// focus; otherwise the keyboard is tied to the GL view.
				createInputField(metaState);

				if (inputLayout != null
					&& inputField != null
				) {
					imm.restartInput(inputLayout);
					imm.toggleSoftInputFromWindow(
						inputLayout.getWindowToken(),
						InputMethodManager.SHOW_FORCED,
						0
					);
					inputField.requestFocus();
				}
				else {
					imm.restartInput(surface.getGlView());
					imm.toggleSoftInputFromWindow(
						surface.getGlView().getWindowToken(),
						InputMethodManager.SHOW_FORCED,
						0
					);
				}

				inputShown = true;
			}
		}
	}

	/**
	 * Lets the system wallpaper show behind this window; removeWallpaperFlag clears the flag
	 * again.
	 */
	public void addWallpaperFlag() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
	}

	/**
	 * Unforced request: it is dropped when a different mode is forced.
	 */
	public void postOrientationNoForce(final int orientation) {
		handler.obtainMessage(MSG_ID_NOFORCE_ORIENTATION, new Runnable() {
			@Override
			public void run() {
				setOrientationNoForce(orientation);
			}
		}).sendToTarget();
	}

	@SuppressLint("InlinedApi")
	public void bindToService() {
		if (bound) return;

		if ((serviceConnection = new CoreServiceConnection()) == null) {
			finish();
			return;
		}

		if (bindService(
				new Intent(getApplicationContext(), NeutronMPService.class),
				serviceConnection, BIND_AUTO_CREATE)
		) {
			bound = true;
			return;
		}
		finish();
	}

	/**
	 * A non-zero mode is applied as forced, through applyOrientation, so the service setting can
	 * still replace it. Zero lifts forcing and re-applies the last request unforced. Example:
	 * forced 3 with lastOrientationRequest 1, then postOrientationRequest(0), gives portrait.
	 */
	public void postOrientationRequest(final int orientation) {
		handler.obtainMessage(MSG_ID_SET_ORIENTATION_INTERNAL, new Runnable() {
			@Override
			public void run() {
				forcedOrientation = orientation;

				if (orientation != 0) {
					applyOrientation(forcedOrientation);
				}
				else {
					setOrientationNoForce(lastOrientationRequest);
				}
			}
		}).sendToTarget();
	}

	/**
	 * False only for the search action while the activity is not resumed, which sends that intent
	 * to the queue. The action must not be null; handleLaunchIntent filters out null actions
	 * before this point.
	 */
	public final boolean isHandledByService(Intent intent) {
		String action = intent.getAction();
		return	isActivityResumed()
			||	!action.equals(INTENT_ACTION_SEARCH);
	}

	/**
	 * Unforced; when another mode is forced, only the reverse flag is applied, through
	 * setReverseOrientation.
	 */
	public void postOrientationFull(final int orientation, final boolean reverse) {
		handler.obtainMessage(MSG_ID_FULL_ORIENTATION, new Runnable() {
			@Override
			public void run() {
				setOrientationFull(orientation, reverse, false);
			}
		}).sendToTarget();
	}

	/**
	 * False below API 23 and true on API 26 and later. On API 23 to 25 it is true only when alpha
	 * is at most 0.9: for example 0.95 gives false and 0.5 gives true.
	 */
	public final boolean isLightBackground(float alpha) {
		if (!NeutronMP.atLeastApi23()) return false;

		return NeutronMP.atLeastApi26() || !(alpha > 0.9f);
	}

	public void postReverseOrientation(final boolean reverse) {
		handler.obtainMessage(MSG_ID_REVERSE_ORIENTATION, new Runnable() {
			@Override
			public void run() {
				setReverseOrientation(reverse);
			}
		}).sendToTarget();
	}

	/**
	 * False below API 23; otherwise true when the caller passes true or the wallpaper setting is
	 * off.
	 */
	public final boolean shouldTranslucent(boolean serviceEnabled) {
		if (!NeutronMP.atLeastApi23()) return false;

		return serviceEnabled || !isWallpaperOn();
	}

	/**
	 * The clipboard is read on the handler's thread, and its text is passed to
	 * NeutronMP.COREClipboardResult; with no handler nothing happens.
	 */
	public void postClipboardRead() {
		Handler h = handler;
		if (h == null) return;

		h.post(new Runnable() {
			@Override
			public void run() {
				readClipboard();
			}
		});
	}

	public final boolean isNotInCall() {
		return !NeutronMP.isInCall(this);
	}

	/**
	 * Clamped to 100 and applied only when it is higher than the current value. Example: 90
	 * followed by 50 leaves 90; 120 shows 100.
	 */
	public void postProgressUpdate(final int percent) {
		handler.obtainMessage(MSG_ID_PROGRESS, new Runnable() {
			@Override
			public void run() {
				int progressPercent = percent;
				if (progressPercent > 100) progressPercent = 100;

				if (progressPercent > progress) {
					if (progressBar != null)
						progressBar.setProgress(progressPercent);
					if (progressText != null)
						progressText.setText(progressPercent + "%");
					progress = progressPercent;
				}
			}
		}).sendToTarget();
	}

	/**
	 * Cancels a queued restoreUi, so a paused, failed or rescheduled startup does not bring the
	 * surface back early.
	 */
	public final void cancelPendingRestore() {
		Handler h = handler;
		if (h == null) return;

		h.removeMessages(MSG_ID_RESTORE_UI);
	}

	/**
	 * Below API 21 the request is silently ignored; the picker opens with localOnly false.
	 */
	public void postOpenDocumentTree(final Uri initialUri) {
		if (!NeutronMP.atLeastApi21()) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				openDocumentTree(false, initialUri);
			}
		});
	}

	/**
	 * Drops a queued tryStartup.
	 */
	public void cancelPendingStartup() {
		handler.removeMessages(MSG_ID_DELAYED_STARTUP);
	}

	/**
	 * Type codes as in postActionDelayed. Because ready is false here, type 4 becomes
	 * requestAudioPermission(true), which asks only once per process.
	 */
	public void postAction(int type) {
		postDelayedAction(type, false);
	}

	/**
	 * Order matters: the keyboard is hidden and the surface paused first. Then queued startup and
	 * restore messages are cancelled, so neither brings the UI back while paused, and the service
	 * is told the activity is no longer visible.
	 */
	public final void suspendCore() {
		hideSoftInput();
		if (surface != null) {
			boolean finishing = isFinishing();
			// A surface that cannot be suspended makes the activity finish; pause then receives
			// false, the same value as when the activity is already finishing.
			if (!finishing && !surface.canSuspend()) {
				finish();
				finishing = true;
			}
			surface.pause(!finishing);
		}
		cancelPendingStartup();
		cancelPendingRestore();
		visible = false;
		NeutronMPService service = this.service;
		if (service != null) {
			service.setCoreVisible(false);
		}
		applyKeepScreenOn(false);
	}

	/**
	 * ready is forwarded unchanged; with no delay, the action still runs later, from the handler
	 * queue.
	 */
	public void postDelayedAction(int type, boolean ready) {
		postActionDelayed(type, ready, 0);
	}

	/**
	 * Below API 23 permissions are granted at install time, so true is returned without asking.
	 */
	public final boolean checkPermission(String permission, int code) {
		if (NeutronMP.atLeastApi23())
			return requestPermissionCompat(permission, code);
		return true;
	}

	@TargetApi(21)
	public final void applySystemBarColor(int color, float alpha) {
		Window window = getWindow();

		if (!isLightBackground(alpha)) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		else {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
			window.setNavigationBarColor(color);
		}
	}

	/**
	 * A pending permission dialog pushes the action back by at least a second. Example: delay 0
	 * retries after 1000 ms, and delay 3000 retries after 3000 ms. Type codes outside 1 to 4 do
	 * nothing.
	 */
	public void postActionDelayed(final int type, final boolean ready, final int delay) {
		handler.sendMessageDelayed(handler.obtainMessage(
				MSG_ID_SCHEDULE_ACTION, new Runnable() {
			@Override
			public void run() {
				// retry later while a permission dialog is still open
				if (permissionPending) {
					postActionDelayed(type, ready, (delay < 1000) ? 1000 : delay);
					return;
				}

				switch (type) {
				case 1:
					requestStoragePermission();
					break;

				case 2:
					requestWriteSettingsPermission();
					break;

				case 3:
					requestOverlayPermission();
					break;

				case 4:
					requestAudioPermission(!ready);
					break;
				}
			}
		}), delay);
	}

	@TargetApi(23)
	public final boolean requestPermissionCompat(String permission, int code) {
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
			return true;
		permissionPending = true;
		requestPermissions(new String[]{ permission }, code);
		return false;
	}

	/**
	 * Used when the render start failed: the splash shows 90 percent and the UI restore is tried
	 * again after 150 ms. It always returns true.
	 */
	public final boolean resetAndRestore() {
		postProgressUpdate(90);
		scheduleRestore();
		return true;
	}

	/**
	 * Debounced: calls within 150 ms of each other lead to a single surface teardown and rebuild.
	 */
	public void scheduleRefresh() {
		handler.removeMessages(MSG_ID_REISSUE_SURFACE);
		handler.sendEmptyMessageDelayed(MSG_ID_REISSUE_SURFACE, 150);
	}

	/**
	 * With requestedOnly true and an earlier request already made, it returns true without doing
	 * anything. Below API 23 the permission cannot be requested at runtime, so unless
	 * requestedOnly is set the user is sent to the app's settings page and true is returned.
	 */
	public boolean requestAudioPermission(boolean requestedOnly) {
		if (requestedOnly && audioRequested) return true;
		audioRequested = true;

		if (NeutronMP.atLeastApi23()) {
			return checkPermission("android.permission.RECORD_AUDIO", PERMISSION_RECORD_AUDIO);
		}
		if (requestedOnly) {
			return false;
		}
		openAppSettings();
		return true;
	}

	/**
	 * Replays each change of the hidden field as delete and character inputs, as if the service's
	 * text were typed and erased only at its end. beforeTextChanged keeps the old text, and
	 * onTextChanged compares it with the new text.
	 */
	private class InputFieldChangeListener implements TextWatcher {
		public String previousText;

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			previousText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			// Pure deletion: everything from start to the old end is erased. Example: "hello" to
			// "hel", with start 3, sends 5 - 3 = 2 deletes.
			if (count == 0) {
				/* deleting */
				int toDelete = previousText.length() - start;
				for (int i = 0; i < toDelete; i++)
					service.sendInput(INPUT_DELETE, -1);
			}
			else if (before <= count) {
				/* insertion */
				for (int i = 0; i < previousText.length() && i < s.length(); i++) {
					// Insertion or same-length replacement. The first differing position decides
					// how many trailing characters to erase. Example: an autocorrect from "teh" to
					// "the", with start 0, before 3 and count 3, differs at index 1. That sends 2
					// deletes, lowers before to 1, and then sends 'h' and 'e'. For "hel" to "help"
					// nothing differs, so only 'p' is sent.
					if (previousText.charAt(i) != s.charAt(i)) {
						int toDelete = previousText.length() - i;

						/* removing needed count of unnecessary characters */
						for (int j = 0; j < toDelete; j++)
							service.sendInput(INPUT_DELETE, -1);

						before -= toDelete;
						if (before < 0) before = 0;

						break;
					}
				}

				for (int i = before; i < count; i++) {
					if (start + i < s.length()) {
						service.sendInput(INPUT_CHAR, s.charAt(start + i));
					}
				}
			}
			else {
				/* removing */
				int toDelete = before - count;

				// More removed than inserted. Example: "abcd" to "ax", with start 0, before 4 and
				// count 2: 2 deletes here, then the difference at index 1 adds 4 - 1 - 2 = 1 more
				// delete, and startInsert 1 sends 'x'.
				for (int i = 0; i < toDelete; i++)
					service.sendInput(INPUT_DELETE, -1);

				int startInsert = -1;

				for (int i = 0; i < s.length(); i++) {
					if (previousText.charAt(i) != s.charAt(i)) {
						int extraDelete = previousText.length() - i - toDelete;

						for (int j = 0; j < extraDelete; j++)
							service.sendInput(INPUT_DELETE, -1);

						startInsert = i - start;
						break;
					}
				}

				// When no character differs, startInsert stays -1 and nothing is re-sent; for
				// example "help" to "hel" only deletes.
				for (int i = startInsert; startInsert >= 0 && i < count; i++) {
					if (start + i < s.length()) {
						service.sendInput(INPUT_CHAR, s.charAt(start + i));
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	@SuppressLint("InlinedApi")
	public final void createInputField(int state) {
		if (inputLayout != null) return;
		inputLayout = new LinearLayout(this);

		inputField = new EditText(this);

		// The text is set before the watcher is attached, so this starting text is not sent to the
		// service as typing.
		String buf = NeutronMP.getSettingString("EditText");
		if (buf != null) {
			inputField.setText(buf);
		}

		inputField.addTextChangedListener(new InputFieldChangeListener());
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any IME action other than IME_NULL counts as Enter. With IME_NULL, only a
				// key-down Enter without Shift does; a Shift+Enter is left to the field.
				boolean handled = (actionId != EditorInfo.IME_NULL);

				if (!handled && event != null
					&& event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				) {
					handled = !event.isShiftPressed();
				}

				if (handled) {
					service.sendCommand(INPUT_ENTER);
				}

				return handled;
			}
		});
		inputField.setInputType(NeutronMP.keyboardInputType(state));
		inputField.setImeOptions(NeutronMP.imeOptions());
		inputLayout.addView(inputField);
		// The holder is added over the content at full size but starts hidden.
		inputLayout.setVisibility(View.GONE);
		addContentView(inputLayout, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Cancelling first keeps exactly one delayed startup queued, and each resume starts the 150 ms
	 * wait again.
	 */
	public void scheduleStartup() {
		cancelPendingStartup();
		handler.sendEmptyMessageDelayed(MSG_ID_DELAYED_STARTUP, 150);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN
			&& event.getAction() == KeyEvent.ACTION_MULTIPLE
		) {
			EditText inputField = this.inputField;
			if (inputField != null) {
				if (inputField.dispatchKeyEvent(event))
					return true;
			}
			else if (dispatchTextInput(event, true)) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Every call after the first in the process returns true, whether or not the permission was
	 * granted.
	 */
	public final boolean requestStoragePermission() {
		if (storageRequested) return true;
		storageRequested = true;
		return checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", PERMISSION_STORAGE);
	}

	public final boolean initSurface() {
		if (surface != null) return true;

		// The sleep holds the calling thread for 150 ms before the surface is created.
		if (delayStart) {
			try {
				Thread.sleep(150);
			}
			catch (InterruptedException e) { }
		}

		if ((surface = new RenderManager(this)) == null) {
			return false;
		}

		// The system bars are shown or hidden to match the fullscreen setting before the GL view
		// replaces the splash.
		applySystemUiState(!isFullScreenOn(), false);

		setContentView(surface.getGlView());
		return true;
	}

	/**
	 * Runs showSoftInput or hideSoftInput on the handler, in order with the other posted requests.
	 */
	public void postSoftInput(final boolean show, final int state) {
		handler.obtainMessage(MSG_ID_SOFT_INPUT, new Runnable() {
			@Override
			public void run() {
				if (show)
					showSoftInput(state);
				else
					hideSoftInput();
			}
		}).sendToTarget();
	}

	@TargetApi(23)
	public boolean requestWriteSettingsPermission() {
		if (NeutronMP.atLeastApi23()) {
			if (Settings.System.canWrite(this)) {
				return true;
			}
			try {
				Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			return false;
		}
		return checkPermission("android.permission.WRITE_SETTINGS", PERMISSION_WRITE_SETTINGS);
	}

	public final void showSplash() {
		if (initialized) return;
		initialized = true;

		requestNoTitle();

		// backgrounded means the service already reports ready, as when the activity is reopened
		// while the engine runs; then no splash is built.
		NeutronMPService service = getService();
		boolean backgrounded = (service != null) && service.isReady();
		// Example: with no service, this is setFullscreen(true); with a ready service, the
		// fullscreen setting decides.
		setFullscreen(!backgrounded || isFullScreenOn());

		// First start: the bars are coloured when allowed, orientation goes through
		// applyOrientation(0), and the splash layout is shown with its progress reset to 0
		// percent.
		if (!backgrounded) {
			if (shouldTranslucent(true)) {
				applySystemBarColor(0xFF000000, 0.0f);
			}

			applyOrientation(0);

			View view = View.inflate(this, R.layout.main, null);
			splashView = view;
			if (view != null) {
				ProgressBar bar = (ProgressBar)view.findViewById(R.id.layout_splash__progress);
				progressBar = bar;
				if (bar != null) {
					bar.setMax(100);
				}

				TextView textView = (TextView)splashView.findViewById(R.id.layout_splash__progress_text);
				progressText = textView;
				if (textView != null) {
					textView.setText("0%");
				}

				progress = 0;

				setContentView(splashView);
			}
		}
	}

	/**
	 * Runs applySystemUiState on the handler; also used by the visibility listener and by
	 * onWindowFocusChanged.
	 */
	public void postApplyUi(final boolean visible, final boolean focused) {
		handler.obtainMessage(MSG_ID_TOGGLE_FULLSCREEN_INTERNAL, new Runnable() {
			@Override
			public void run() {
				applySystemUiState(visible, focused);
			}
		}).sendToTarget();
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	// Receiving message from Render thread
	public final void dispatchMessage(Message msg) {
		// Ids listed here are handled directly. Any other message whose obj is a Runnable, as sent
		// by the post methods, runs that Runnable, and anything else is ignored.
		switch (msg.what) {
		case MSG_ID_SPLASH_DONE:
			// The splash references are dropped only once a surface exists, because restoreUi has
			// then replaced the content.
			if (surface != null && splashView != null) {
				splashView = null;
				progressBar = null;
				progressText = null;
				progress = 0;
			}
			break;

		case MSG_ID_EXIT:
		case MSG_ID_CLOSE:
			finish();
			break;

		// Only a failure to reach the service finishes the activity here; otherwise the service is
		// told this activity connected.
		case MSG_ID_SERVICE_CONNECTED:
			if (service != null) {
				service.onCoreConnected(false, false, null);
			}
			else {
				finish();
			}
			break;

		case MSG_ID_START_SERVICE:
			requestForegroundService();
			bindToService();
			break;

		case MSG_ID_CREATION_ERROR:
			// A null obj gives the default text; any other obj is cast to String.
			String errorStr =
				(msg.obj == null)
					? new String("Photon failed to start its service. Please report this problem to the technical support.")
					: (String)msg.obj;

			// the engine did not start: its surface does not replace the splash
			cancelPendingRestore();
			showErrorDialog(DialogKind.errorTitle, errorStr);
			break;

		case MSG_ID_FAILED_TO_START_RENDER:
			// After a failed render start, an initialized activity retries the restore at 90
			// percent; otherwise it finishes.
			if (initialized) {
				resetAndRestore();
			}
			else {
				finish();
			}
			break;

		case MSG_ID_RESTORE_UI:
			restoreUi();
			break;

		case MSG_ID_REISSUE_SURFACE:
			// Tears down the current surface and rebuilds it after the 150 ms restore delay, so
			// window flag changes apply to a fresh surface.
			releaseSurface();
			scheduleRestore();
			break;

		case MSG_ID_FINISH_TASK:
			moveTaskToBack(true);
			break;

		case MSG_ID_DELAYED_STARTUP:
			tryStartup();
			break;

		default:
			if (msg.obj != null && msg.obj instanceof Runnable) {
				((Runnable)msg.obj).run();
			}
			else {
				String.format("Activity: unprocessed message id: ", Integer.valueOf(msg.what));
			}
			break;
		}
	}

	/**
	 * Unlocks the surface and re-applies the orientation from the landscape setting.
	 */
	public final void restoreAutoOrientation() {
		if (surface != null) {
			surface.unlockRotation();
		}
		applyServiceOrientation();
	}

	public void postFinish(final boolean keepAlive) {
		handler.obtainMessage(MSG_ID_FINISH, new Runnable() {
			@Override
			public void run() {
				// Stored before finish so that releaseServiceAndUnbind in onDestroy reads the
				// value given here.
				keepServiceAlive = keepAlive;
				finish();
			}
		}).sendToTarget();
	}

	/**
	 * Without a service it returns false, leaving the key to the system. Navigation and menu keys
	 * go to the service as key codes; Escape, Enter and Delete go as character codes together with
	 * their key codes.
	 */
	public final boolean handleKeyDown(int keyCode, KeyEvent event) {
		NeutronMPService service = this.service;
		if (service == null) return false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_TAB:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
		case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
			service.sendInput(INPUT_KEY, keyCode);
			return true;

		case KeyEvent.KEYCODE_ESCAPE:
			service.sendCharInput(INPUT_CHAR, 27, keyCode);
			return true;

		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (inputField != null && inputField.dispatchKeyEvent(event))
				return true;

			service.sendCharInput(INPUT_CHAR, 10, keyCode);
			return true;

		case KeyEvent.KEYCODE_DEL:
			if (inputField != null && inputField.dispatchKeyEvent(event))
				return true;

			service.sendCharInput(INPUT_CHAR, 8, keyCode);
			// Unlike Enter, Delete breaks out of the switch, so after being sent it still reaches
			// super.onKeyDown.
			break;

		case KeyEvent.KEYCODE_PAGE_UP:
		case KeyEvent.KEYCODE_PAGE_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			service.sendInput(INPUT_KEY, keyCode);
			return true;

		case KeyEvent.KEYCODE_VOLUME_UP:
			service.volumeUp();
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			service.volumeDown();
			return true;

		case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
		case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
		case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
		case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
			service.handleMediaKey(KeyEvent.ACTION_DOWN, keyCode, event.isLongPress());
			return true;

		default:
			// Other keys go to the hidden field when it exists, or else become characters through
			// dispatchTextInput; either way, unless the field consumed them, the system sees them
			// too.
			if (inputField != null) {
				if (inputField.dispatchKeyEvent(event))
					return true;
			}
			else {
				dispatchTextInput(event, false);
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * After the keyboard is hidden, the field is removed and focus returns to the GL view, so
	 * later keys reach the activity again. In fullscreen the system bars are hidden once more.
	 */
	public final void hideSoftInput() {
		if (!inputShown) return;

		imeState = 0;
		InputMethodManager imm =
			(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		if (imm != null) {
			if (surface != null
				&& surface.getGlView() != null
			) {
				if (inputLayout != null
					&& inputField != null
				) {
					imm.hideSoftInputFromWindow(
						inputLayout.getWindowToken(), 0);

					removeInputField();

					surface.getGlView().requestFocus();
				}
				else {
					imm.hideSoftInputFromWindow(
						surface.getGlView().getWindowToken(), 0);
				}

				if (isFullScreenOn()) {
					applySystemUiState(false, true);
				}
			}
		}

		inputShown = false;
	}

	public void postKeepScreenOn(final boolean on) {
		handler.obtainMessage(MSG_ID_SET_KEEP_SCREEN_ON, new Runnable() {
			@Override
			public void run() {
				applyKeepScreenOn(on);
			}
		}).sendToTarget();
	}

	/**
	 * Without a service it returns false. Releasing a skip or step key sends ACTION_UP to the
	 * service with the long-press flag off.
	 */
	public final boolean handleKeyUp(int keyCode, KeyEvent event) {
		NeutronMPService service = this.service;
		if (service == null) return false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
		case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
		case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
		case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
			service.handleMediaKey(KeyEvent.ACTION_UP, keyCode, false);
			return true;

		default:
			if (inputField != null && inputField.dispatchKeyEvent(event))
				return true;

			return super.onKeyUp(keyCode, event);
		}
	}

	public void removeWallpaperFlag() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
	}

	/**
	 * Window features can only be requested before content is set; the exception thrown otherwise
	 * is swallowed.
	 */
	public final void requestNoTitle() {
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Throwable t) { }
	}

	public final void setOrientationMode(int orientation, boolean forced) {
		lastOrientationRequest = orientation;

		// An unforced request for a mode other than the forced one is recorded in
		// lastOrientationRequest but not applied; a forced request replaces the forced mode.
		// Example: with mode 1 forced, setOrientationMode(3, false) changes nothing on screen.
		if (!forced) {
			if (forcedOrientation != 0 && orientation != forcedOrientation) {
				return;
			}
		}
		else {
			forcedOrientation = orientation;
		}

		int setOrientation = orientationForMode(orientation, reverseOrientation);

		// Applied only when the ActivityInfo value changes; the stored reverse flag picks the
		// reverse variants.
		if (setOrientation != currentOrientation) {
			currentOrientation = setOrientation;
			requestedOrientation = orientation;

			String buff = "setOrientationMode: req["+orientation+"] frc["+forced+"] res["+setOrientation+"]";
			setRequestedOrientation(setOrientation);
		}
	}

	public final void removeInputField() {
		if (inputLayout == null) return;

		((ViewGroup)inputLayout.getParent()).removeView(inputLayout);
		// Detaches the holder from its parent before emptying it; both references are cleared so
		// the next createInputField builds a new field.
		inputLayout.removeView(inputField);

		inputField = null;
		inputLayout = null;
	}

	/**
	 * Applies the given orientation mode unless the service settings override it.
	 */
	public final void applyOrientation(int orientation) {
		// A service orientation of -1 leaves the given mode; any other value replaces it. The
		// result is always applied as forced.
		NeutronMPService service = this.service;
		if (service != null) {
			int serviceOrientation = service.getFeatureFlags().getOrientation();
			if (serviceOrientation != -1) {
				orientation = serviceOrientation;
			}
		}
		setOrientationMode(orientation, true);
	}

	@SuppressLint("InlinedApi")
	@TargetApi(19)
	public final void applySystemUi(boolean visible, boolean focused) {
		NeutronMPService service = this.service;
		boolean serviceEnabled =
			(service != null)
				&& service.wasPlayingBefore()
				&& this.service.isReady();

		int options = visible ? 0
			: View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

		if (serviceEnabled && shouldTranslucent(false)) {
			try {
				// The setting is expected as "colour|alpha". The colour is parsed as a decimal
				// long and cast to int, so a value above Integer.MAX_VALUE wraps: 4294967295
				// becomes -1. A missing setting or bad number is caught and logged, and the
				// previous values stay.
				String[] c = NeutronMP.getSettingString("WindowBGColor").split("\\|");
				if (c != null && c.length == 2) {
					backgroundColor = (int)Long.parseLong(c[0]);
					backgroundAlpha = Float.parseFloat(c[1]);
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}

			// Light status icons require an alpha above 0.5 and a light background; light
			// navigation icons also need API 26.
			if (isLightBackground(backgroundAlpha) && backgroundAlpha > 0.5f) {
				options |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				if (NeutronMP.atLeastApi26()) {
					options |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
				}
			}
		}

		if (surface != null) {
			View glView = surface.getGlView();
			if (glView != null) {
				glView.setSystemUiVisibility(options);

				// Only calls with focused false change the listener. Hiding installs one that
				// re-hides the bars if they come back in fullscreen, and showing removes it.
				if (!focused) {
					if (!visible) {
						glView.setOnSystemUiVisibilityChangeListener(
							new View.OnSystemUiVisibilityChangeListener()
						{
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								// system bars came back: hide them again
								if (isFullScreenOn()
									&& visibility != 0
									&& (visibility & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0
								) {
									postApplyUi(false, true);
								}
							}
						});
					}
					else {
						glView.setOnSystemUiVisibilityChangeListener(null);
					}
				}
			}
		}
	}

	/**
	 * Views are removed and the surface destroyed before the blank layout replaces them, so no
	 * destroyed GL view stays attached. delayStart makes the next initSurface wait again.
	 */
	public final void releaseSurface() {
		if (rootLayout != null) {
			if (surface != null && surface.getGlView() != null) {
				rootLayout.removeView(surface.getGlView());
			}
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		if (surface != null) {
			surface.destroy();
			surface = null;
		}

		setContentView(R.layout.blank);

		delayStart = true;
	}

	public final void setOrientationFull(int orientation, boolean reverse, boolean forced) {
		lastOrientationRequest = orientation;

		// Like setOrientationMode, but with an explicit reverse flag. When another mode is forced,
		// only the reverse flag is applied.
		if (!forced) {
			if (forcedOrientation != 0 && orientation != forcedOrientation) {
				setReverseOrientation(reverse);
				return;
			}
		}
		else {
			forcedOrientation = orientation;
		}

		int setOrientation = orientationForMode(orientation, reverse);

		if (setOrientation != currentOrientation) {
			currentOrientation = setOrientation;
			requestedOrientation = orientation;
			reverseOrientation = reverse;

			String buff = "setOrientationModeFull: req["+orientation+"] rev["+reverse+"] frc["+forced+"] res["+setOrientation+"]";
			setRequestedOrientation(setOrientation);
		}
	}

	/**
	 * Asks the service to stop with code 4, the same code the error dialog's Exit button uses;
	 * without a service, nothing happens.
	 */
	public void stopServiceOrDefault() {
		NeutronMPService service = this.service;
		if (service != null) {
			service.scheduleStop(4);
		}
	}

	@SuppressLint("NewApi")
	public final void setFullscreen(boolean fullScreen) {
		Window wnd = getWindow();

		if (fullScreen) {
			wnd.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			wnd.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else {
			wnd.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			wnd.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		applySystemUiState(!fullScreen, false);

		RelativeLayout layout = rootLayout;
		if (layout != null) {
			layout.requestLayout();
		}
	}

	public final void setOrientationNoForce(int orientation) {
		setOrientationMode(orientation, false);
	}

	/**
	 * The service must be attached. View intents, play-from-search intents and actions with the
	 * package prefix each go to their own service method; other actions are dropped.
	 */
	public final void dispatchIntent(Intent intent) {
		String action = intent.getAction();

		String buff = "processing Intent[" + action + "]";

		if (action.equals(INTENT_ACTION_VIEW)) {
			service.postIntent(intent);
		}
		else if (action.equals(INTENT_ACTION_MEDIA_PLAY_SEARCH)) {
			service.postSearchIntent(intent);
		}
		else if (action.startsWith(INTENT_ACTION_PREFIX)) {
			service.handleAction(intent, action);
		}
	}

	public final void applyKeepScreenOn(boolean keepScreenOn) {
		// Keep-screen-on can be turned on only while resumed, but turning it off always goes
		// through.
		if (keepScreenOn && !isActivityResumed()) return;

		if (surface != null && surface.getGlView() != null) {
			surface.getGlView().setKeepScreenOn(keepScreenOn);
		}
	}

	/**
	 * Recomputes the last applied mode with the new reverse flag. Below API 9 the engine is told
	 * through UIOnOrientationReverse instead of the system.
	 */
	public final void setReverseOrientation(boolean reverse) {
		int setOrientation = orientationForMode(requestedOrientation, reverse);

		if (setOrientation != currentOrientation) {
			currentOrientation = setOrientation;
			reverseOrientation = reverse;

			if (!NeutronMP.atLeastApi9()) {
				NeutronMP.UIOnOrientationReverse(reverse);
			}
			else
				setRequestedOrientation(setOrientation);
		}
	}

	/**
	 * An intent is sent only when a service is attached and accepts it now; otherwise it waits in
	 * pendingIntents.
	 */
	public final void queueIntent(Intent intent) {
		if (service != null && isHandledByService(intent)) {
			dispatchIntent(intent);
		}
		else {
			pendingIntents.add(intent);
		}
	}

	/**
	 * Uses the text-only clipboard API; empty content sends nothing, and any exception is
	 * swallowed.
	 */
	public void readClipboard() {
		try {
			ClipboardManager cb = (ClipboardManager)getSystemService(
				CLIPBOARD_SERVICE);
			if (cb != null) {
				CharSequence content = cb.getText();
				if (content != null) {
					NeutronMP.COREClipboardResult(content.toString());
				}
			}
		}
		catch (Throwable t) { }
	}

	/**
	 * The dialog cannot be cancelled, so Exit is the only way out. With a service, Exit asks it to
	 * stop with code 4; without one, the activity finishes.
	 */
	public final void showErrorDialog(String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				NeutronMPService service = NeutronMPCore.this.service;
				if (service != null) {
					service.scheduleStop(4);
				}
				else {
					NeutronMPCore.this.finish();
				}
			}
		});
		dialog.show();
	}

	public int getImeState() {
		return imeState;
	}

	/**
	 * Does nothing below API 19, where the immersive flags used by applySystemUi are not
	 * available.
	 */
	public void applySystemUiState(boolean visible, boolean focused) {
		if (NeutronMP.atLeastApi19()) {
			applySystemUi(visible, focused);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		String buff = "UICore: onActivityResult(res_id = "+resultCode+")";

		// Each request code goes to its handler; REQUEST_SERVICE_RESULT is the code
		// postOpenPurchase uses, and unknown codes are ignored.
		switch (requestCode) {
		case REQUEST_DOCUMENT_TREE:
			forwardActivityResult(resultCode, intent);
			break;

		case REQUEST_SERVICE_RESULT:
			if (service != null) {
				service.onServiceActivityResult();
			}
			break;

		case REQUEST_WRITE_SETTINGS:
			if (NeutronMP.atLeastApi23()) {
				onWriteSettingsResult();
			}
			break;

		case REQUEST_OVERLAY:
			applyOverlaySettings();
			break;

		case REQUEST_TASK:
			ClientCallback clientCallback = getService().getClientCallback();
			if (clientCallback != null) {
				clientCallback.launchIntent(this, intent);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (surface != null) {
			surface.scheduleBackPress();
		}
		else {
			postFinish(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first, because handleLaunchIntent and the startup path post to it.
		handler = new CoreHandler(this);

		// only one core activity may be attached to the service
		NeutronMPService service = NeutronMP.currentService();
		if (service != null) {
			Activity core = service.getActiveCore();
			if (core != null) {
				service.setCore(null);
				core.finish();
			}
		}

		// Volume keys that reach the system adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		handleLaunchIntent(getIntent());
	}

	@Override
	public void onDestroy() {
		initialized = false;
		// The service is released before the surface, and the queued messages are cleared
		// afterwards, so no posted Runnable runs on a destroyed activity. Callers that check the
		// handler for null then do nothing.
		releaseServiceAndUnbind();
		releaseSurface();
		if (handler != null) {
			for (int id = 0; id <= MSG_ID_LAST; id++) {
				handler.hasMessages(id);
				handler.removeMessages(id);
			}
		}
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			return handleKeyDown(keyCode, event);
		}
		catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try {
			return handleKeyUp(keyCode, event);
		}
		catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleLaunchIntent(intent);
	}

	@Override
	public void onPause() {
		// In multi-window mode a paused activity stays visible, so suspension waits for onStop.
		if (!isInMultiWindow()) {
			onActivityPaused();
		}
		super.onPause();
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_STORAGE:
			// Below API 30, when storage is granted but still not writable, the app is restarted
			// rather than continuing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				try {
					if (NeutronMP.sdkInt < 30
						&& !StorageUtils.isWritableDir(Environment.getExternalStorageDirectory())
					) {
						NeutronMP.restartApp(this);
						return;
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (service != null) {
				service.postDelayedStorageCheck();
			}
			break;

		case PERMISSION_WRITE_SETTINGS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				runPendingSettingsAction();
			}
			break;

		case PERMISSION_RECORD_AUDIO:
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				// When the system will no longer show a rationale after a denial, the user is sent
				// to the app settings page; a toast follows in both cases.
				if (!shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
					openAppSettings();
				}
				NeutronMP.showToast(this, getString(R.string.msg_record_permission_fail));
			}
			break;
		}

		permissionPending = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		try {
			resumed = true;
			// The lock-screen flags are refreshed first, so the window's flags match the current
			// setting.
			applyLockScreenFlags(isScreenLocked());
			// Startup runs 150 ms later as MSG_ID_DELAYED_STARTUP → tryStartup. onPause cancels it
			// via suspendCore, so a resume shorter than that never starts anything.
			scheduleStartup();
			super.onResume();
		}
		catch (Throwable t) {
			t.printStackTrace();
			finish();
			NeutronMP.launchMainActivity(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		onStartInit();
	}

	@Override
	public void onStop() {
		if (isActivityResumed() && isInMultiWindow()) {
			onActivityPaused();
		}
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (surface == null) return false;

		surface.dispatchTouch(0, event.getAction(), event.getPressure(),
			event.getX(), event.getY(), false);
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Regaining focus in fullscreen, for example after a dialog, hides the system bars again.
		if (hasFocus && resumed && surface != null && isFullScreenOn()) {
			postApplyUi(false, true);
		}
		if (service != null) {
			service.setCoreFocused(hasFocus);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Returns the orientation mode matching the service's landscape setting
	 * and updates the rotation angle.
	 */
	public final int resolveOrientation() {
		// Landscape gives mode 3 and 270 degrees; otherwise mode 1 and 0 degrees. Either way
		// rotationDegrees is updated as a side effect.
		int orientation;

		if (isLandscape()) {
			orientation = 3;
			rotationDegrees = 270;
		}
		else {
			orientation = 1;
			rotationDegrees = 0;
		}

		return orientation;
	}

	/**
	 * Asks NeutronMP to start the service with the foreground action; binding follows separately
	 * in bindToService.
	 */
	public void requestForegroundService() {
		NeutronMP.startServiceCompat(this, "com.ralbenex.mp.ACTION_FOREGROUND", false);
	}

	/**
	 * Prefers the bound service, but can still read settings from the service NeutronMP reports
	 * before binding has finished.
	 */
	public NeutronMPService getService() {
		return (service == null) ? NeutronMP.currentService() : service;
	}

	/**
	 * Builds a surface, or resumes the existing one; if initSurface fails, the activity finishes.
	 */
	public final void restoreUi() {
		if (surface == null) {
			if (!initSurface()) {
				postFinish(false);
				return;
			}
		}
		else {
			surface.resume();
		}

		if (shouldTranslucent(false)) {
			applySystemBarColor(backgroundColor, backgroundAlpha);
		}

		// The pending intents are flushed only when a service is attached; without one they stay
		// queued.
		visible = true;
		NeutronMPService service = this.service;
		if (service != null) {
			service.setCoreVisible(true);
			flushPendingIntents();
			onServiceReady();
		}

		// Posts the LockScreen and AutoRotate commands so these settings are applied to the
		// restored surface.
		refreshScreenSettings();
	}

	public RenderManager getSurface() {
		return surface;
	}

	/**
	 * Only calls the service's resumeIfNeeded when a service is attached.
	 */
	public void stopServiceQuietly() {
		NeutronMPService service = this.service;
		if (service != null) {
			service.resumeIfNeeded();
		}
	}

	/**
	 * With no handler, as after onDestroy, the activity finishes instead. Otherwise the fullscreen
	 * flags are refreshed now, and restoreUi runs 150 ms later; a newer call replaces any pending
	 * one.
	 */
	public final void scheduleRestore() {
		if (handler == null) {
			finish();
			return;
		}

		refreshFullscreen();
		cancelPendingRestore();
		handler.sendEmptyMessageDelayed(MSG_ID_RESTORE_UI, 150);
	}

	public void releaseServiceAndUnbind() {
		// The service is detached only when this activity is still its active core, because a
		// newer activity may already have taken over in onCreate. A service that is not ready yet
		// is asked to stop first.
		if (service != null && service.getActiveCore() == this) {
			if (!service.isReady()) {
				stopServiceOrDefault();
			}
			service.setCore(null);
		}

		if (!keepServiceAlive) {
			stopServiceQuietly();
		}
		else {
			stopServiceOrDefault();
		}

		// Unbind errors are only logged; the references are cleared afterwards so later calls see
		// no service.
		if (bound) {
			try {
				unbindService(serviceConnection);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			bound = false;
		}

		service = null;
		serviceConnection = null;
	}

	/**
	 * Without a service, rotation counts as locked.
	 */
	public final boolean isRotationLocked() {
		NeutronMPService service = getService();
		if (service != null) {
			return service.getFeatureFlags().isRotationLocked();
		}
		return true;
	}

	public final void applyServiceOrientation() {
		applyOrientation(resolveOrientation());
	}

	/**
	 * Without a service, landscape is off.
	 */
	public final boolean isLandscape() {
		NeutronMPService service = getService();
		if (service != null) {
			return service.getFeatureFlags().isLandscape();
		}
		return false;
	}

	public final void refreshScreenSettings() {
		dispatchCommand("LockScreen");
		// Called here only for its update of rotationDegrees; when rotation is unlocked, the
		// AutoRotate command computes the mode again.
		resolveOrientation();
		dispatchCommand("AutoRotate");
	}

	/**
	 * Without a service, fullscreen counts as on, which is why the splash starts fullscreen.
	 */
	public final boolean isFullScreenOn() {
		NeutronMPService service = getService();
		if (service != null) {
			return service.getFeatureFlags().isFullScreenOn();
		}
		return true;
	}

	/**
	 * Without a service, the show-over-lock-screen setting counts as off.
	 */
	public final boolean isScreenLocked() {
		NeutronMPService service = getService();
		if (service != null) {
			return service.getFeatureFlags().isScreenLocked();
		}
		return false;
	}

	/**
	 * Below API 24 there is no multi-window mode, so false.
	 */
	public boolean isInMultiWindow() {
		if (NeutronMP.atLeastApi24()) {
			return isInMultiWindowModeSafe();
		}
		return false;
	}

	@TargetApi(24)
	public final boolean isInMultiWindowModeSafe() {
		try {
			return isInMultiWindowMode();
		}
		catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Without a service, the wallpaper setting counts as off, so shouldTranslucent(false) returns
	 * true from API 23.
	 */
	public boolean isWallpaperOn() {
		NeutronMPService service = getService();
		if (service != null) {
			return service.getFeatureFlags().isWallpaperOn();
		}
		return false;
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
		super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
	}

	public final void onServiceReady() {
	}

	@TargetApi(23)
	public boolean requestOverlayPermission() {
		return false;
	}

	/**
	 * Reboot or shutdown while the activity is attached: it finishes, and with stopService true
	 * the service is stopped with reason 4 as it goes (postFinish, releaseServiceAndUnbind).
	 */
	public void shutdown(boolean stopService) {
		// After onDestroy the handler is null, so the request is ignored.
		if (handler == null) return;
		postFinish(stopService);
	}

	/**
	 * Same as shutdown.
	 */
	public void exit(boolean stopService) {
		shutdown(stopService);
	}

	/**
	 * Start-up steps from the service around the engine start: 90 just before APPStart, 100 once
	 * it returned. Each moves the splash progress; at 100 the engine's surface replaces the splash.
	 */
	public void handleCommand(final int percent) {
		Handler h = handler;
		if (h == null) return;
		postProgressUpdate(percent);
		// The restore is posted after the progress message, so the handler queue shows 100 percent
		// before scheduleRestore runs.
		if (percent >= 100) {
			h.post(new Runnable() {
				@Override
				public void run() {
					scheduleRestore();
				}
			});
		}
	}

	/**
	 * A setting the service leaves to the activity (LockScreen, FullScreen, AutoRotate,
	 * RotateDockLandscape, Wallpaper); other names are ignored by dispatchCommand.
	 */
	public void onPreferenceChanged(String key) {
		// Requests with a null key, or that arrive after onDestroy, are ignored.
		if (handler == null || key == null) return;
		dispatchCommand(key);
	}

	/**
	 * Type codes as in postActionDelayed: 1 storage, 2 write settings, 3 overlay, 4 record audio.
	 */
	public void requestPermission(int type) {
		// Ignored once the handler is gone; otherwise the permission action runs through
		// postAction.
		if (handler == null) return;
		postAction(type);
	}

	/**
	 * The engine's onActivatePurchase (through the service): opens the activation screen; its
	 * result goes back to the service like the other screens opened for it.
	 */
	public void postOpenPurchase() {
		// Opens NeutronMPPayPP on the handler; a failed launch is only logged.
		Handler h = handler;
		if (h == null) return;
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					startActivityForResult(new Intent(NeutronMPCore.this, NeutronMPPayPP.class),
						REQUEST_SERVICE_RESULT);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// instance state is intentionally not saved
	}

	/**
	 * Receives the binder from bindToService and makes this activity the service's core.
	 */
	public class CoreServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			if ((service = ((NeutronMPService.LocalBinder)binder).getService()) == null) {
				finish();
				return;
			}

			// Registered before the connected message is queued, so onCoreConnected runs with this
			// activity already set as core.
			service.setCore(NeutronMPCore.this);

			Handler h = handler;
			if (h != null) {
				// If the message cannot be queued, or the handler is gone, the activity finishes.
				if (!h.sendEmptyMessage(MSG_ID_SERVICE_CONNECTED)) {
					finish();
				}
			}
			else {
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			// The connection was lost: the service is detached only if it still points to this
			// activity, and the activity then finishes.
			NeutronMPService current = service;
			if (current != null) {
				if (current.getActiveCore() == NeutronMPCore.this) {
					service.setCore(null);
				}
			}
			service = null;
			finish();
		}
	}

	/**
	 * Passes each message to dispatchMessage on the NeutronMPCore given to the base class.
	 */
	public static class CoreHandler extends WeakHandlerBase<NeutronMPCore> {
		public CoreHandler(NeutronMPCore core) {
			super(core);
		}

		@Override
		public void handleMessage(NeutronMPCore core, Message msg) {
			core.dispatchMessage(msg);
		}
	}
}
