/*
 * Tests three ways that commands reach NeutronMPService from outside the app: media keys delivered
 * to its media session, the broadcast receivers for media buttons and RPC calls, and
 * NeutronMPMediaBrowserService. The service is started with MediaButton set to 1, and the engine
 * calls from startup are cleared. Keys are then fed through the session's callback stub, and the
 * looper is idled past the button timing windows before the COREAction calls are compared.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.browse.MediaBrowser;
import android.os.Environment;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 6, 10 and 11: media buttons, the RPC receiver and the media browser. */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonsTest {

	private Application app;
	private NeutronMPService service;

	@Before
	public void setUp() {
		app = TestHost.prepare();
		NeutronMP.setCurrentService(null);
		// Set before start so that the service reads media buttons as enabled when it starts.
		ShadowNeutronMP.settings.put("MediaButton", "1");
	}

	private void start() {
		service = TestHost.startService(TestHost.FOREGROUND).get();
		// The long idle lets startup finish, and the calls it made to the engine are cleared right
		// after.
		idle(1000);
		ShadowNeutronMP.calls.clear();
	}

	private void idle(long ms) {
		TestHost.idle(service, 1, 0, ms);
		ShadowLooper.idleMainLooper();
	}

	private static Intent button(int action, int code, int repeat) {
		// Any repeat count above 0 also marks the event as a long press, as held keys are
		// reported.
		int flags = repeat > 0 ? KeyEvent.FLAG_LONG_PRESS : 0;
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(0, 0, action, code, repeat, 0, 0, 0, flags));
	}

	/** A media key as the system hands it to the session with the button (ISessionCallback.onMediaButton). */
	private void press(int action, int code, int repeat) {
		// The session's callback stub is a hidden field, so it is reached by reflection. The
		// intent then enters the same session callback the platform would call, and the main
		// looper is run so that the callback's work happens.
		Object stub = ReflectionHelpers.getField(service.getSessionHolder().session, "mCbStub");
		ReflectionHelpers.callInstanceMethod(stub, "onMediaButton",
				ClassParameter.from(String.class, "com.android.bluetooth"), ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, 1002), ClassParameter.from(Intent.class, button(action, code, repeat)),
				ClassParameter.from(int.class, 0), ClassParameter.from(android.os.ResultReceiver.class, null));
		ShadowLooper.idleMainLooper();
	}

	private void click(int code) {
		press(KeyEvent.ACTION_DOWN, code, 0);
		press(KeyEvent.ACTION_UP, code, 0);
	}

	private String commands() {
		return ShadowNeutronMP.callsTo("COREAction").toString();
	}

	@Test
	public void headsetHookPressTogglesPlayback() {
		start();
		click(KeyEvent.KEYCODE_HEADSETHOOK);
		// 800 ms passes the window in which a further press would count, so the single press is
		// resolved and sends COREAction 4.
		idle(800);
		assertEquals("[COREAction 4 1 0 0]", commands());
	}

	@Test
	public void secondPressWithin550msIsNextAndThirdIsPrevious() {
		start();
		click(KeyEvent.KEYCODE_HEADSETHOOK);
		idle(300);
		click(KeyEvent.KEYCODE_HEADSETHOOK);
		idle(800);
		// A second press 300 ms after the first falls inside the 550 ms window and gives
		// COREAction 2 instead of 4. Three presses 300 ms apart give COREAction 3.
		assertEquals("[COREAction 2 1 0 0]", commands());
		ShadowNeutronMP.calls.clear();
		click(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		idle(300);
		click(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		idle(300);
		click(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		idle(800);
		assertEquals("[COREAction 3 1 0 0]", commands());
	}

	@Test
	public void longNextPressSeeksUntilReleasedAndDoesNotSkip() {
		start();
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 1);
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 2);
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 3);
		press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
		idle(800);
		// The first repeat starts a seek with 18 1 1 and the release ends it with 18 1 0. Once a
		// seek has run, no skip follows the release.
		assertEquals("[COREAction 18 1 1 0, COREAction 18 1 0 0]", commands());
		// A short press skips after 500 ms (its key up, like every up of next, ends any seek: 18 0).
		ShadowNeutronMP.calls.clear();
		click(KeyEvent.KEYCODE_MEDIA_NEXT);
		idle(800);
		assertEquals("[COREAction 18 1 0 0, COREAction 2 1 0 0]", commands());
	}

	@Test
	public void heldHeadsetHookSeeksUntilReleasedAndAShortPressStillToggles() {
		start();
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0);
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 1);
		press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0);
		idle(800);
		// A held hook seeks the same way. The short press after it is judged fresh and toggles, so
		// no state from the hold carries over.
		assertEquals("[COREAction 18 1 1 0, COREAction 18 1 0 0]", commands());
		ShadowNeutronMP.calls.clear();
		click(KeyEvent.KEYCODE_HEADSETHOOK);
		idle(800);
		assertEquals("[COREAction 4 1 0 0]", commands());
	}

	@Test
	public void headsetHookIsIgnoredInACallOrWithMediaButtonOff() {
		start();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
		click(KeyEvent.KEYCODE_HEADSETHOOK);
		idle(800);
		assertEquals("[]", commands());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		// With the setting turned off through a change notice, the hook is ignored even outside a
		// call.
		ShadowNeutronMP.changeSetting("MediaButton", "0");
		idle(100);
		ShadowNeutronMP.calls.clear();
		click(KeyEvent.KEYCODE_HEADSETHOOK);
		idle(800);
		assertEquals("[]", commands());
	}

	@Test
	public void aPlayButtonStartsThePlayerOnlyWhenNoneRunsAndOverlaysAreAllowed() {
		ComponentName receiver = new ComponentName(app, NeutronMPMediaButtonHandler.class);
		// No service is running here, since start isn't called. Without overlay permission a play
		// key starts nothing, and with it a next key starts nothing either; only play/pause then
		// starts the player with ACTION_PLAYER_PLAY.
		ShadowSettings.setCanDrawOverlays(false);
		app.sendBroadcast(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0).setComponent(receiver));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
		ShadowSettings.setCanDrawOverlays(true);
		app.sendBroadcast(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0).setComponent(receiver));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
		app.sendBroadcast(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0).setComponent(receiver));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals("com.ralbenex.mp.ACTION_PLAYER_PLAY", started.getAction());
	}

	@Test
	public void rpcCallReachesTheServiceAndOtherActionsAreIgnored() {
		start();
		// An RPC_CALL broadcast carries the service action to run in its command extra; here it
		// leads to COREAction 2.
		app.sendBroadcast(new Intent("com.ralbenex.mp.action.RPC_CALL").setPackage(app.getPackageName())
				.putExtra("command", "com.ralbenex.mp.ACTION_PLAYER_NEXT"));
		idle(500);
		assertEquals("[COREAction 2 1 0 0]", commands());
		// A different action passed straight to the receiver is ignored, so the list still holds
		// only the one earlier command.
		new NeutronMPRpc().onReceive(app, new Intent("com.ralbenex.mp.action.OTHER")
				.putExtra("command", "com.ralbenex.mp.ACTION_PLAYER_NEXT"));
		idle(500);
		assertEquals("[COREAction 2 1 0 0]", commands());
	}

	@Test
	public void browserGivesTheRootAndAFolderFromTheEngine() throws Exception {
		start();
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		new File(music, "b.mp3").createNewFile();
		new File(music, "a.flac").createNewFile();
		new File(music, "notes.txt").createNewFile();
		// The engine's folder list holds only Music, so the root shows exactly one browsable item.
		ShadowNeutronMP.folders.add(music.getPath());
		NeutronMPMediaBrowserService browser = Robolectric.buildService(NeutronMPMediaBrowserService.class).create().get();

		// A system package gets the full root with search supported and the service's own session
		// token, and the browser stays running.
		MediaBrowserService.BrowserRoot root = browser.onGetRoot("com.android.systemui", 1000, null);
		idle(100);
		assertEquals("root", root.getRootId());
		assertTrue(root.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));
		assertEquals(service.getSessionHolder().getSessionToken(), browser.getSessionToken());
		assertFalse(shadowOf(browser).isStoppedBySelf());

		ArrayList<MediaBrowser.MediaItem> items = new ArrayList<>();
		browser.loadChildren("root", items);
		assertEquals(1, items.size());
		assertTrue(items.get(0).isBrowsable());
		String folder = items.get(0).getMediaId();
		ArrayList<MediaBrowser.MediaItem> songs = new ArrayList<>();
		browser.loadChildren(folder, songs);
		// The .txt file is left out and the two audio files are listed with "a" first, titled
		// without its extension. A song's id is its index, "!", then the folder id, so the second
		// song is "1!" plus the folder.
		assertEquals(2, songs.size());
		assertEquals("a", songs.get(0).getDescription().getTitle().toString());
		assertTrue(songs.get(1).isPlayable());
		assertEquals("1!" + folder, songs.get(1).getMediaId());
	}

	@Test
	public void aBrowserStartsThePlayerWithoutWaitingForIt() {
		NeutronMPMediaBrowserService browser = Robolectric.buildService(NeutronMPMediaBrowserService.class).create().get();
		assertEquals("root", browser.onGetRoot("com.google.android.projection.gearhead", 10101, null).getRootId());
		// With no service running, an allowed package still gets the root right away, and the
		// player is started with ACTION_PLAYER_STOP.
		assertEquals("com.ralbenex.mp.ACTION_PLAYER_STOP", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void onlyAllowedPackagesGetTheRoot() {
		start();
		NeutronMPMediaBrowserService browser = Robolectric.buildService(NeutronMPMediaBrowserService.class).create().get();
		// A package that isn't allowed gets "root_empty" and no session token, while an allowed
		// package called afterwards still gets the full root.
		assertEquals("root_empty", browser.onGetRoot("com.example.other", 10100, null).getRootId());
		assertNull(browser.getSessionToken());
		assertEquals("root", browser.onGetRoot("com.google.android.projection.gearhead", 10101, null).getRootId());
	}
}
