/*
 * Drives the launcher activity NeutronMPCore under Robolectric together with a NeutronMPService it
 * binds to, and checks what reaches the engine through the recorded ShadowNeutronMP calls. Each
 * test launches the activity, runs the looper so it can ask for the service to start, then hands
 * that start intent to the service controller before idling again. Only after those steps do the
 * splash, engine start and surface exist. Static state, meaning the current service and the
 * permission flags, is reset before each test, and the activity and service are torn down after
 * it.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import unnamed.InputSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {
	/**
	 * Filled in by TestHost.prepare in setUp; the started-service and unbound-connection records
	 * are read from its shadow.
	 */
	private Application app;
	private ActivityController<NeutronMPCore> activity;
	private ServiceController<NeutronMPService> sc;
	private NeutronMPService service;

	@Before
	public void setUp() {
		app = TestHost.prepare();
		NeutronMP.setCurrentService(null); // no service left from an earlier test
		// These flags are static, so they are reset here to let every test start with neither
		// permission asked for.
		NeutronMPCore.storageRequested = false;
		NeutronMPCore.audioRequested = false;
	}

	@After
	public void tearDown() {
		// a service left running would be found by the next test's activity (NeutronMP.currentService)
		if (activity != null)
			activity.pause().stop().destroy();
		if (sc != null)
			sc.destroy();
	}

	/** Launches the activity as the launcher does and creates the service it will bind. */
	private ActivityController<NeutronMPCore> launch(Intent intent) {
		// The component is set so that the intent names the activity explicitly, as a launcher's
		// intent does.
		intent.setComponent(new ComponentName(app, NeutronMPCore.class));
		activity = Robolectric.buildActivity(NeutronMPCore.class, intent).setup();
		// Robolectric binds only to a service it knows before bindService: it is created here and
		// gets the start command the activity sends below.
		sc = Robolectric.buildService(NeutronMPService.class).create();
		// Kept so that idle can run the service's own work along with the main looper.
		service = TestHost.bindable(sc.get());
		return activity;
	}

	private void idle(int rounds) {
		TestHost.idle(service, rounds, 50, 0);
	}

	/**
	 * Launches, idles, and then delivers the start command only if the activity actually asked for
	 * a service. It then idles long enough for the bind, the engine start and the surface to
	 * follow, so callers get a fully started activity.
	 */
	private NeutronMPCore startUp(Intent intent) {
		NeutronMPCore core = launch(intent).get();
		idle(6);
		// The activity's startService is only recorded by the host, so the recorded intent has to
		// be passed on to the service controller by hand.
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null)
			sc.withIntent(started).startCommand(0, 1);
		idle(10);
		return core;
	}

	private static KeyEvent key(int action, int code) {
		return new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0);
	}

	/**
	 * Sends a down and an up key, then runs one idle round so that whatever the keys posted
	 * reaches the engine.
	 */
	private void type(NeutronMPCore core, int code) {
		core.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code));
		core.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code));
		idle(1);
	}

	@Test
	public void launchShowsSplashThenEngineSurfaceAndPassesInput() {
		ActivityController<NeutronMPCore> c = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		NeutronMPCore core = c.get();
		TextView percent = (TextView) core.findViewById(R.id.layout_splash__progress_text);
		// The splash shows 0% until the service is bound and the engine has started.
		assertEquals("0%", percent.getText().toString());

		idle(6);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.ralbenex.mp.ACTION_FOREGROUND", started.getAction());
		assertEquals(NeutronMPService.class.getName(), started.getComponent().getClassName());
		sc.withIntent(started).startCommand(0, 1);
		idle(10);

		assertTrue(core.bound);
		assertSame(service, core.service);
		assertEquals(1, ShadowNeutronMP.callsTo("APPStart").size());
		assertEquals("100%", percent.getText().toString());
		ViewGroup content = (ViewGroup) core.findViewById(android.R.id.content);
		// Once started, the engine's GL view replaces the splash as the first child of the content
		// view.
		assertSame(core.surface.getGlView(), content.getChildAt(0));

		// a tap
		ShadowNeutronMP.calls.clear();
		int[] at = new int[2];
		core.surface.getGlView().getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		core.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120f, 240f, 0));
		core.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 120f, 240f, 0));
		List<String> down = ShadowNeutronMP.callsTo("INPOnTouchDown");
		assertEquals(1, down.size());
		// The engine gets view-local coordinates, the window position minus the view's location; a
		// view at (0, 80) turns (120, 240) into 120.0 and 160.0.
		assertTrue(down.get(0), down.get(0).startsWith("INPOnTouchDown 0 " + (120f - at[0]) + " " + (240f - at[1])));
		assertEquals(1, ShadowNeutronMP.callsTo("INPOnTouchUp").size());

		// typed "ab", Enter
		ShadowNeutronMP.calls.clear();
		type(core, KeyEvent.KEYCODE_A);
		type(core, KeyEvent.KEYCODE_B);
		type(core, KeyEvent.KEYCODE_ENTER);
		// Each typed key gives COREAction 14 with its character and key code. 'a' is 97 with
		// KEYCODE_A 29, 'b' is 98 with 30, and Enter is sent as character 10 with KEYCODE_ENTER
		// 66.
		assertEquals("[COREAction 14 1 97 29, COREAction 14 1 98 30, COREAction 14 1 10 66]",
				ShadowNeutronMP.callsTo("COREAction").toString());

		// back
		type(core, KeyEvent.KEYCODE_BACK);
		assertEquals(1, ShadowNeutronMP.callsTo("UIOnBackButton").size());

		// the engine forces landscape
		NeutronMP.onForceDisplayMode(3);
		idle(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, core.getRequestedOrientation());

		// record audio asked and denied
		core.requestPermission(4);
		idle(1);
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(core).getLastRequestedPermission().requestedPermissions[0]);
		core.onRequestPermissionsResult(4, new String[] { Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(core.getString(R.string.msg_record_permission_fail), ShadowToast.getTextOfLatestToast());

		// the surface is let go; a late keyboard request to its view still gets a connection
		InputSurfaceView view = core.surface.getGlView();
		core.releaseSurface();
		// The view must still return a connection after releaseSurface, because a late keyboard
		// request would otherwise fail with no surface behind it.
		assertNotNull(view.onCreateInputConnection(new EditorInfo()));
	}

	@Test
	public void orientationModesAndTheForcedMode() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, NeutronMPCore.orientationForMode(1, false));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, NeutronMPCore.orientationForMode(2, true));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, NeutronMPCore.orientationForMode(4, false));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, NeutronMPCore.orientationForMode(3, true));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, NeutronMPCore.orientationForMode(0, false));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, NeutronMPCore.orientationForMode(5, true));

		NeutronMPCore core = startUp(new Intent(Intent.ACTION_MAIN));
		NeutronMP.onForceDisplayMode(1);
		idle(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, core.getRequestedOrientation());
		// While a mode is forced, a request without force is held back rather than applied.
		// Clearing the force with mode 0 then applies the held request 3, which is landscape.
		core.postOrientationNoForce(3); // dropped while portrait is forced
		idle(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, core.getRequestedOrientation());
		NeutronMP.onForceDisplayMode(0); // force cleared: the last request applies
		idle(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, core.getRequestedOrientation());
		// The reverse request turns the current landscape into reverse landscape.
		core.postReverseOrientation(true);
		idle(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, core.getRequestedOrientation());
		core.postOrientationFull(1, false);
		idle(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, core.getRequestedOrientation());
	}

	/** The text the engine holds after the characters (14) and deletes (15) it was sent. */
	private static String engineText() {
		// Rebuilds the engine's text by replaying every COREAction call. Code 14 appends the
		// character in field 3, and code 15 removes the last character; a 15 on empty text is
		// skipped. For example, 14 't', 14 'o', 15 gives "t".
		StringBuilder sb = new StringBuilder();
		for (String call : ShadowNeutronMP.callsTo("COREAction")) {
			String[] p = call.split(" ");
			if (p[1].equals("14"))
				sb.append((char) Integer.parseInt(p[3]));
			else if (p[1].equals("15") && sb.length() > 0)
				sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	@Test
	public void softKeyboardFieldEditsAreMirroredToTheEngine() {
		NeutronMPCore core = startUp(new Intent(Intent.ACTION_MAIN));
		NeutronMP.onShowSoftKeyboard(true, 0);
		idle(1);
		EditText field = core.inputField;
		ShadowNeutronMP.calls.clear();

		// Each edit must reach the engine as deletes and characters that leave the engine's text
		// equal to the field's text, including replacements in the middle of the text.
		field.append("teh");
		assertEquals("teh", engineText());
		field.setText("the"); // autocorrect replaces the word
		assertEquals("the", engineText());
		field.append("llo");
		// "thello" with characters 3 to 6 replaced becomes "there"; replacing 1 to 5 of "there"
		// with "o" then gives "to".
		field.getText().replace(3, 6, "re"); // "thello" becomes "there"
		assertEquals(field.getText().toString(), engineText());
		field.getText().replace(1, 5, "o"); // shorter, differing inside
		assertEquals("to", engineText());
		field.getText().delete(1, 2);
		assertEquals("t", engineText());
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		List<String> actions = ShadowNeutronMP.callsTo("COREAction");
		// The Done action ends the field's input with a COREAction 13 carrying no character.
		assertEquals("COREAction 13 1 0 0", actions.get(actions.size() - 1));

		NeutronMP.onShowSoftKeyboard(false, 0);
		idle(1);
		assertNull(core.inputField);
	}

	/** A key whose character is given: the keyboard maps of a dead key aren't in the host. */
	private static KeyEvent charKey(int code, final int unicode) {
		// The subclass returns a fixed character because the host's key maps can't produce it.
		// Event and down times are 0 since the test doesn't need them.
		return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0) {
			@Override
			public int getUnicodeChar() {
				return unicode;
			}
		};
	}

	@Test
	public void deadKeysCombineWithTheNextCharacter() {
		NeutronMPCore core = startUp(new Intent(Intent.ACTION_MAIN));
		ShadowNeutronMP.calls.clear();
		// Setting the COMBINING_ACCENT bit marks the character as a dead key to be combined with
		// the next one.
		int acute = KeyCharacterMap.COMBINING_ACCENT | 0x00B4; // as the key map gives a dead acute

		core.dispatchKeyEvent(charKey(KeyEvent.KEYCODE_APOSTROPHE, acute));
		core.dispatchKeyEvent(charKey(KeyEvent.KEYCODE_E, 'e'));  // é
		core.dispatchKeyEvent(charKey(KeyEvent.KEYCODE_APOSTROPHE, acute));
		core.dispatchKeyEvent(charKey(KeyEvent.KEYCODE_Q, 'q'));  // no q with acute: nothing
		core.dispatchKeyEvent(charKey(KeyEvent.KEYCODE_APOSTROPHE, acute));
		core.dispatchKeyEvent(charKey(KeyEvent.KEYCODE_SHIFT_LEFT, 0)); // drops the accent
		core.dispatchKeyEvent(charKey(KeyEvent.KEYCODE_E, 'e'));
		core.dispatchKeyEvent(new KeyEvent(0, "hi", 0, 0)); // a whole string at once
		// An acute with 'e' becomes 233 (é) with KEYCODE_E 33. An acute with 'q' has no combined
		// form, so nothing is sent, and a modifier key clears a pending accent so the next 'e'
		// goes out plain as 101. The string event has key code 0, so 'h' (104) and 'i' (105) are
		// each sent with 0.
		assertEquals("[COREAction 14 1 233 33, COREAction 14 1 101 33, COREAction 14 1 104 0, COREAction 14 1 105 0]",
				ShadowNeutronMP.callsTo("COREAction").toString());
	}

	private AlertDialog failedStart() {
		// The engine start is made to fail with 0x2f, which the dialog shows in hex as "2f".
		ShadowNeutronMP.startResult = 0x2f;
		startUp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()).endsWith("error: 2f"));
		return dialog;
	}

	@Test
	public void failedEngineStartKeepsTheSplashUnderTheErrorDialog() {
		failedStart();
		idle(10);
		NeutronMPCore core = activity.get();
		assertNull(core.surface);
		assertEquals("100%", ((TextView) core.findViewById(R.id.layout_splash__progress_text)).getText().toString());
		// On a failed start the engine is never made visible and draws no frames, so the splash
		// stays at 100% under the dialog.
		assertEquals("[]", ShadowNeutronMP.callsTo("UIOnVisible").toString());
		assertEquals(0, ShadowNeutronMP.frames);
	}

	@Test
	public void exitOnTheErrorDialogClosesTheActivityAndTheServiceEnds() {
		// The negative button is Exit, and it finishes the activity.
		failedStart().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(5);
		assertTrue(activity.get().isFinishing());
		activity.pause().stop().destroy();
		// Cleared so that tearDown doesn't destroy the activity a second time.
		activity = null;
		// Destroying the activity unbinds its one connection, and the service stops itself once
		// the activity is gone.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void viewIntentWaitsForTheServiceThenPlays() {
		File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(song));
		startUp(view);
		// A file Uri from a view intent is held until the service is ready, then played by its
		// absolute path; the -1 goes with it.
		assertEquals("[COREOnPlayFile " + song.getAbsolutePath() + " -1]",
				ShadowNeutronMP.callsTo("COREOnPlayFile").toString());
	}
}
