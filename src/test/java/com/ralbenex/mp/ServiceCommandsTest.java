package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The service's commands by intent, VIEW and play from search. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCommandsTest {

	private static final String A = "com.ralbenex.mp.ACTION_";

	@Before
	public void setUp() {
		TestHost.prepare();
	}

	private static NeutronMPService start(String action) {
		NeutronMPService service = TestHost.startService(action).get();
		idle(service);
		return service;
	}

	private static void idle(NeutronMPService service) {
		TestHost.idle(service, 5, 0, 0);
	}

	private static void send(NeutronMPService service, Intent intent) {
		service.onStartCommand(intent, 0, 2);
		idle(service);
	}

	/** Index of the first recorded call equal to (or starting with) the text, or -1. */
	private static int indexOf(String call) {
		List<String> calls = ShadowNeutronMP.calls;
		for (int i = 0; i < calls.size(); i++)
			if (calls.get(i).equals(call) || calls.get(i).startsWith(call + " "))
				return i;
		return -1;
	}

	@Test
	public void commandsReachTheEngine() throws Exception {
		// PLAY before the engine is up: the engine starts, then the play command follows.
		NeutronMPService service = start(A + "PLAYER_PLAY");
		assertTrue(service.isRunning());
		int started = indexOf("APPStart");
		assertTrue(started >= 0);
		assertTrue(ShadowNeutronMP.calls.toString(), indexOf("COREAction 1 1 0 0") > started);

		send(service, new Intent(A + "PLAYER_NEXT"));
		send(service, new Intent(A + "PLAYER_PREV"));
		assertTrue(indexOf("COREAction 2 1 0 0") > 0);
		assertTrue(indexOf("COREAction 3 1 0 0") > 0);

		send(service, new Intent(A + "PLAYER_MODE.SHUFFLE").putExtra("v", true));
		assertTrue(service.shuffle);
		assertEquals("1", ShadowNeutronMP.settings.get("Shuffle"));

		// VIEW of a file and of a content URI, handed over by the activity.
		File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
		song.getParentFile().mkdirs();
		new FileOutputStream(song).close();
		service.postIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song)));
		idle(service);
		assertTrue(ShadowNeutronMP.calls.toString(), indexOf("COREOnPlayFile " + song.getAbsolutePath() + " -1") > 0);
		Uri content = Uri.parse("content://media/external/audio/media/7");
		service.postIntent(new Intent(Intent.ACTION_VIEW, content));
		idle(service);
		assertEquals(2, ShadowNeutronMP.callsTo("COREOnPlayFile").size());

		// An artist search from the activity.
		service.postSearchIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
				.putExtra(SearchManager.QUERY, "Abba")
				.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/artist"));
		idle(service);
		assertTrue(indexOf("COREOnPlayFile search-play://raw:Abba|artist:Abba -1") > 0);

		send(service, new Intent(A + "CLOSE"));
		assertTrue(indexOf("COREAction 0 1 0 0") > 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void actionsBeforeTheEngineIsUpAreQueuedAndTheRestDropped() {
		NeutronMPService service = Robolectric.buildService(NeutronMPService.class).create().get();
		// FOREGROUND and CLOSE before the engine runs are neither queued nor run.
		service.onStartCommand(new Intent(A + "FOREGROUND"), 0, 1);
		service.onStartCommand(new Intent(A + "CLOSE"), 0, 2);
		idle(service);
		assertEquals(0, ShadowNeutronMP.callsTo("APPStart").size());
		assertFalse(service.isRunning());
		// NEXT is queued: the engine starts, then next runs.
		service.onStartCommand(new Intent(A + "PLAYER_NEXT"), 0, 3);
		idle(service);
		assertTrue(indexOf("COREAction 2 1 0 0") > indexOf("APPStart"));
		assertFalse(shadowOf(service).isStoppedBySelf());
		// With the engine up, an intent without action is dropped; an unknown action is ignored.
		int before = ShadowNeutronMP.callsTo("COREAction").size();
		service.onStartCommand(new Intent(), 0, 4);
		service.onStartCommand(new Intent(A + "NOPE"), 0, 5);
		idle(service);
		assertEquals(before, ShadowNeutronMP.callsTo("COREAction").size());
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aStartWithoutActionIsAnIdleStart() {
		NeutronMPService service = start(null);
		assertTrue(service.isRunning());
		// IDLE: stop command and the service ends.
		assertTrue(indexOf("COREAction 0 1 0 0") > indexOf("APPStart"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void searchStringForEachFocus() {
		NeutronMPService service = Robolectric.buildService(NeutronMPService.class).create().get();
		String[][] cases = {
				{ "vnd.android.cursor.item/*", "x", null, null, "raw:x|artist:x" },
				{ "vnd.android.cursor.item/artist", "x", "Art", null, "raw:x|artist:Art" },
				{ "vnd.android.cursor.item/album", "x", "Art", "Alb", "raw:x|album:Alb|artist:Art" },
				{ "vnd.android.cursor.item/album", "x", null, null, "raw:x|album:x" },
				{ "vnd.android.cursor.item/genre", "x", null, null, "raw:x|genre:x" },
				{ "vnd.android.cursor.item/audio", "x", "Art", "Alb", "raw:x|title:x|album:Alb|artist:Art" },
				{ "vnd.android.cursor.item/playlist", "x", null, null, "raw:x|playlist:x" },
				{ "vnd.android.cursor.item/audio", "", "Art", null, "raw:last" },
				{ null, "x", null, null, "raw:last" },
		};
		for (String[] c : cases) {
			Bundle extras = new Bundle();
			extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, c[0]);
			extras.putString(MediaStore.EXTRA_MEDIA_ARTIST, c[2]);
			extras.putString(MediaStore.EXTRA_MEDIA_ALBUM, c[3]);
			service.playFromSearch(new Intent().putExtras(extras).putExtra(SearchManager.QUERY, c[1]), null, null);
		}
		List<String> played = ShadowNeutronMP.callsTo("COREOnPlayFile");
		assertEquals(cases.length, played.size());
		for (int i = 0; i < cases.length; i++)
			assertEquals("COREOnPlayFile search-play://" + cases[i][4] + " -1", played.get(i));
		// No intent and no extras: nothing is played.
		service.playFromSearch(null, "x", null);
		assertEquals(cases.length, ShadowNeutronMP.callsTo("COREOnPlayFile").size());
	}
}
