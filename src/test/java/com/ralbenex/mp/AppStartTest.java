/*
 * Checks application startup and the static helpers of NeutronMP under Robolectric. One test
 * creates the application lazily inside a trap that turns System.exit into an exception. The
 * others run with the default test application, call the helpers directly and read back what the
 * engine side recorded in ShadowNeutronMP's settings map and call log. The helper test needs a set
 * order: storage and settings first, then a started service and a bound activity, because sharing,
 * clipboard and launch go through the running activity.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import java.io.File;
import java.io.FileWriter;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;
import unnamed.DialogKind;
import unnamed.LicenseChecker;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		// ShadowNeutronMP keeps static state, so it is reset before each test; without this, calls
		// and settings recorded in one test would show in the next.
		ShadowNeutronMP.reset();
	}

	/** Turns System.exit into an exception that carries the status. */
	static final class ExitTrap extends SecurityManager {
		/**
		 * Null until an exit is attempted, then the status that was requested.
		 */
		Integer status;

		/**
		 * Left empty so every other check passes and only exit is intercepted.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			// Throwing here stops the exit, so it unwinds as an exception back into the test.
			throw new SecurityException("exit " + status);
		}
	}

	// Android creates NeutronMP from the manifest; with no licence it ends the process with 1.
	@Test
	@Config(application = NeutronMP.class)
	@LazyApplication(LazyLoad.ON)
	@SuppressWarnings("removal")
	public void startWithoutLicenceEndsTheProcessWithStatus1() {
		ExitTrap trap = new ExitTrap();
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(trap);
		Throwable thrown = null;
		try {
			// With lazy loading, this call is the first to create the application, and so runs its
			// onCreate, inside the trap.
			RuntimeEnvironment.getApplication();
		} catch (Throwable t) {
			thrown = t;
		} finally {
			// Restored in finally so that later tests run without the trap.
			System.setSecurityManager(previous);
		}
		// A caught throwable shows that onCreate did not return normally, and status 1 shows the
		// cause was an exit with that code.
		assertNotNull("onCreate returned without ending the process", thrown);
		assertEquals(Integer.valueOf(1), trap.status);
		assertEquals("com.ralbenex.mp", DialogKind.PACKAGE);
		// These values were in place when the exit came, so sdkInt and the licence checker are
		// assigned before the licence check ends the process.
		assertEquals(35, NeutronMP.sdkInt);
		assertNotNull(NeutronMP.license);
	}

	// A stored key is read but cannot be verified here, so it is refused like none.
	@Test
	public void storedKeyIsReadButNotAccepted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LicenseChecker checker = new LicenseChecker(app);
		File dir = checker.getKeyDirectory();
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, LicenseChecker.KEY_FILE))) {
			// The key is written with surrounding spaces and a newline, and the read returns it
			// trimmed; the argument is only the fallback.
			w.write(" ABCD-1234 \n");
		}
		assertEquals("ABCD-1234", checker.getLicenseKey("none"));
		// A key that is present still gives null from check.
		assertNull(checker.check());
	}

	// The helpers the engine calls, behind the check, with the service and activity running.
	@Test
	public void engineHelpersWorkWithTheRunningApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		root.mkdirs();

		// Settings go to the engine and come back.
		NeutronMP.setSetting("LoopMode", "2", true);
		NeutronMP.setSetting("Shuffle", "true", false);
		assertEquals("2", NeutronMP.getSettingString("LoopMode"));
		assertEquals(2, NeutronMP.getSettingInt("LoopMode"));
		assertTrue(NeutronMP.hasSettingTrue("Shuffle"));
		// The value reached the engine side's settings map as the same string.
		assertEquals("2", ShadowNeutronMP.settings.get("LoopMode"));

		// A removable SD card is offered as a mount path; the primary storage is not removable.
		File card = new File(root.getParentFile(), "1234-ABCD");
		card.mkdirs();
		StorageManager sm = app.getSystemService(StorageManager.class);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("public:179,1", card, "SD card",
				UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
		// Only the removable card is listed. Passing the card's own path as the second argument
		// leaves the list empty, so that path is left out.
		assertEquals(Collections.singletonList(card.getPath()), NeutronMP.getStorageMountPaths(app, null));
		assertTrue(NeutronMP.getStorageMountPaths(app, card.getPath()).isEmpty());

		// Before any service runs, the engine's URL and setting-update calls are dropped.
		NeutronMP.setCurrentService(null);
		NeutronMP.onOpenURL("https://example.org/");
		NeutronMP.onSettingUpdate(1);

		// Service and activity, joined as Android joins them.
		NeutronMPService service = Robolectric.buildService(NeutronMPService.class,
				new Intent("com.ralbenex.mp.ACTION_IDLE")).create().startCommand(0, 1).get();
		// Binding to NeutronMPService now yields this instance's binder, so the activity is joined
		// to the service built above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NeutronMPService.class),
				service.onBind(new Intent(app, NeutronMPService.class)));
		ActivityController<NeutronMPCore> controller = Robolectric.buildActivity(NeutronMPCore.class).setup();
		NeutronMPCore core = controller.get();
		// Runs up to 20 rounds, each advancing the main looper 50 ms and draining the service's
		// handler looper, until the service holds the activity.
		for (int i = 0; i < 20 && service.getCore() == null; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			shadowOf(service.handler.getLooper()).idle();
		}
		assertSame(core, NeutronMP.getCore());

		// The engine shares one file, then two, through the chooser.
		File a = new File(root, "Music/a b.mp3");
		File b = new File(root, "Music/c.flac");
		NeutronMP.onSendTo("Send", a.getPath());
		Intent chooser = shadowOf(core).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));
		NeutronMP.onSendTo("Send", "multiple_uri://" + Uri.encode(a.getPath()) + "|" + Uri.encode(b.getPath()));
		chooser = shadowOf(core).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		// The engine asks for the clipboard: the activity reads it and hands the text back.
		app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("t", "copied"));
		// The call returns null at once; the text reaches the engine only after the main looper
		// runs, as a single COREClipboardResult call.
		assertNull(NeutronMP.onGetClipboardData());
		ShadowLooper.idleMainLooper();
		assertEquals(Collections.singletonList("COREClipboardResult copied"),
				ShadowNeutronMP.callsTo("COREClipboardResult"));

		// The player is brought to the front from a non-activity context, as a new task.
		NeutronMP.launchMainActivity(service);
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(NeutronMPCore.class.getName(), launch.getComponent().getClassName());
		// Only these two flags are masked out, so any other flags the launch adds don't affect the
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				launch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	// The rules the settings helpers rest on.
	@Test
	public void settingRules() {
		// 4294967297 is 2^32 + 1, and getSettingInt gives 1, its low 32 bits, where
		// Integer.parseInt would throw. Non-numbers and missing keys give 0.
		ShadowNeutronMP.settings.put("Big", "4294967297");
		ShadowNeutronMP.settings.put("Word", "x");
		assertEquals(1, NeutronMP.getSettingInt("Big"));
		assertEquals(0, NeutronMP.getSettingInt("Word"));
		assertEquals(0, NeutronMP.getSettingInt("Unset"));
		// TRUE in capitals and the number 10 count as true; yes, 0, the empty string and null do
		// not.
		assertTrue(NeutronMP.isTrueString("TRUE"));
		assertTrue(NeutronMP.isTrueString("10"));
		assertFalse(NeutronMP.isTrueString("yes"));
		assertFalse(NeutronMP.isTrueString("0"));
		assertFalse(NeutronMP.isTrueString(""));
		assertFalse(NeutronMP.isTrueString(null));
		// An unset property returns the given default, and an unset force display mode reads as
		// -1.
		assertTrue(NeutronMP.getSystemPropertyBoolean("Unset", true));
		assertEquals(-1, NeutronMP.getForceDisplayMode());
	}

	// An empty list joins to null; the 12-hour clock's midnight, noon and afternoon.
	@Test
	public void joinAndTwelveHourClockRules() {
		// An empty list gives null, not an empty string.
		assertNull(NeutronMP.joinWithSemicolons(new ArrayList<String>()));
		assertEquals("a;b", NeutronMP.joinWithSemicolons(Arrays.asList("a", "b")));
		// Hour 0 becomes 12 am, hour 12 stays 12 pm, 19 becomes 7 pm and 7 stays 7 am; the minutes
		// change neither field.
		NeutronMP.HourClock midnight = new NeutronMP.HourClock(0, 5);
		assertEquals(12, midnight.hour);
		assertFalse(midnight.pm);
		NeutronMP.HourClock noon = new NeutronMP.HourClock(12, 0);
		assertEquals(12, noon.hour);
		assertTrue(noon.pm);
		NeutronMP.HourClock evening = new NeutronMP.HourClock(19, 30);
		assertEquals(7, evening.hour);
		assertTrue(evening.pm);
		NeutronMP.HourClock morning = new NeutronMP.HourClock(7, 5);
		assertEquals(7, morning.hour);
		assertFalse(morning.pm);
	}

	// Ringing and in-call modes count as a call; only the television UI mode is a TV; a pending
	// intent with no action opens the player.
	@Test
	public void callTelevisionModeAndPendingIntentRules() {
		Application app = RuntimeEnvironment.getApplication();
		AudioManager am = app.getSystemService(AudioManager.class);
		// MODE_RINGTONE counts as a call, and after the switch back to MODE_NORMAL it no longer
		// does.
		am.setMode(AudioManager.MODE_RINGTONE);
		assertTrue(NeutronMP.isInCall(app));
		am.setMode(AudioManager.MODE_NORMAL);
		assertFalse(NeutronMP.isInCall(app));
		UiModeManager uiMode = app.getSystemService(UiModeManager.class);
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
		assertFalse(NeutronMP.isTelevision(app));
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(NeutronMP.isTelevision(app));

		// No action and flags 0 give an activity intent for NeutronMPCore. An action gives a
		// foreground-service intent, and passing FLAG_IMMUTABLE leaves FLAG_MUTABLE unset.
		PendingIntent ui = NeutronMP.activityOrServicePendingIntent(app, null, 0);
		assertTrue(shadowOf(ui).isActivity());
		assertEquals(NeutronMPCore.class.getName(), shadowOf(ui).getSavedIntent().getComponent().getClassName());
		PendingIntent next = NeutronMP.activityOrServicePendingIntent(app, "com.ralbenex.mp.ACTION_PLAYER_NEXT",
				PendingIntent.FLAG_IMMUTABLE);
		assertTrue(shadowOf(next).isForegroundService());
		assertEquals("com.ralbenex.mp.ACTION_PLAYER_NEXT", shadowOf(next).getSavedIntent().getAction());
		assertEquals(0, shadowOf(next).getFlags() & PendingIntent.FLAG_MUTABLE);
	}
}
