package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The engine's callbacks on NeutronMP, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest {

	/** The host has no MediaStore: this one keeps what is inserted. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so that a test can read it after the insert. setUp clears it so that an earlier
		 * test's row isn't seen.
		 */
		static ContentValues inserted;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		/**
		 * Always returns row id 1, which is why the default ringtone Uri must end in /1.
		 */
		@Override public Uri insert(Uri u, ContentValues v) { inserted = v; return ContentUris.withAppendedId(u, 1); }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private Application app;
	private NeutronMPService service;

	@Before
	public void setUp() {
		app = TestHost.prepare();
		// Without this mapping the host can't find a MIME type for .mp3, and the ringtone path
		// would report the format failure that the .qqq file is meant to trigger.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		ShadowNeutronMP.settings.put("AVRCP", "1");
		MediaProvider.inserted = null;
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		service = TestHost.startService(TestHost.FOREGROUND).get();
		idle();
	}

	private void idle() {
		TestHost.idle(service, 5, 0, 200);
	}

	/**
	 * Encodes a blank bitmap of the given size as PNG. Equal sizes give equal bytes and different
	 * sizes give different bytes, which the artwork test relies on.
	 */
	static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Creates the Music folder if needed and writes a 5-byte file that begins with an ID3 header,
	 * so that the file exists and isn't empty.
	 */
	private static File file(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 'I', 'D', '3', 3, 0 });
		out.close();
		return f;
	}

	/** A progress report of 3:05 (or h:3:05) with the totals given, at 185 s with 65 s left. */
	private String progress(int h, int th, int tm, int ts) {
		// Sends hours h with 3 minutes and 5 seconds, the total th:tm:ts, 185000 ms elapsed and
		// 65000 ms left, then returns the text the service built from it.
		NeutronMP.onTrackProgressUpdated(h, 3, 5, th, tm, ts, 1, 185000L, 65000L);
		idle();
		return service.progressTimeText;
	}

	@Test
	public void engineReportsReachTheService() throws Exception {
		assertTrue(service.isRunning());
		File song = file("song.mp3");
		NeutronMP.onTrackStateUpdated(1, 7L, "Song", "Artist", "Album", song.getPath(), 185000L, 65000L, 1, 0);
		idle();
		assertEquals("Song", service.currentTitle);
		assertEquals("Artist", service.artist);
		assertEquals("Album", service.album);
		assertEquals(song.getPath(), service.currentPath);
		assertEquals(185000L, service.position);
		// The duration is position plus time left: 185000 + 65000 = 250000 ms, or 04:10, and the
		// same value goes out in the metachanged broadcast.
		assertEquals(250000L, service.duration);
		Intent meta = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.android.music.metachanged".equals(i.getAction()))
				meta = i;
		assertNotNull(meta);
		assertEquals("Song", meta.getStringExtra("track"));
		assertEquals(250000L, meta.getLongExtra("duration", 0));

		assertEquals("03:05 / 04:10", progress(0, 0, 4, 10));
		// A progress report updates the text but leaves the position at 185000.
		assertEquals(185000L, service.position);

		NeutronMP.onTrackAlbumArtUpdated(song.getPath(), png(40, 30));
		idle();
		assertEquals(40, service.artwork.getWidth());

		NeutronMP.onTrackRatingUpdated(7L, 4);
		idle();
		assertEquals(4, service.userRating);

		ShadowNeutronMP.changeSetting("Shuffle", "1");
		ShadowNeutronMP.changeSetting("LoopMode", "Track");
		idle();
		assertTrue(service.shuffle);
		assertEquals(1, service.loopMode);

		NeutronMP.onWakeTimerSet(true, 7, 5);
		idle();
		assertTrue(service.wakeTimerActive);
		assertEquals(7, service.wakeHour);
		assertEquals(5, service.wakeMinute);

		NeutronMP.onOpenURL("https://example.org");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org"), view.getData());

		NeutronMP.onSetRingtone("Artist", "Song", song.getPath());
		idle();
		// The ringtone row is filled from the file's absolute path and the title, and the row that
		// comes back is set as the default ringtone.
		assertEquals(song.getAbsolutePath(), MediaProvider.inserted.getAsString("_data"));
		assertEquals("Song", MediaProvider.inserted.getAsString("title"));
		// The row the insert gave (internal or external volume as the host picks) is the ringtone.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString()
				.matches("content://media/\\w+/audio/media/1"));
		assertEquals("Ringtone: Song", ShadowToast.getTextOfLatestToast());

		NeutronMP.onSetGlobalAudioGain(0.5f);
		idle();
		assertEquals(0.5f, NeutronMP.onGetGlobalAudioGain(), 0.001f);
		AudioManager am = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
		// A gain of 0.5 sets the music stream to half its maximum, with the integer division
		// rounding down.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
				am.getStreamVolume(AudioManager.STREAM_MUSIC));

		NeutronMP.onHibernate(true);
		NeutronMP.onMiscEvent("id", "v");
		assertTrue(service.hibernating);
		assertEquals("v", service.miscEventValue);
	}

	@Test
	public void timeTextInEachModeAndWithHours() {
		NeutronMP.onTrackStateUpdated(1, 7L, "Song", "Artist", "Album", "/x.mp3", 185000L, 65000L, 1, 0);
		idle();
		assertEquals("03:05 / 04:10", progress(0, 0, 4, 10));
		assertEquals("01:03:05 / 02:00:00", progress(1, 2, 0, 0));
		ShadowNeutronMP.changeSetting("PbTimer", "1");
		idle();
		// PbTimer 1 swaps the two halves and shows the total first; in the hours case that gives
		// 02:00:00 / 01:03:05.
		assertEquals("04:10 / 03:05", progress(0, 0, 4, 10));
		assertEquals("02:00:00 / 01:03:05", progress(1, 2, 0, 0));
		// Mode 2: the elapsed time, then the length the service holds (185 s + 65 s left).
		ShadowNeutronMP.changeSetting("PbTimer", "2");
		idle();
		assertEquals("03:05 / 04:10", progress(0, 0, 1, 5));
		assertEquals("01:03:05 / 04:10", progress(1, 0, 1, 5));
	}

	@Test
	public void albumArtIsReplacedOnlyWhenItChanges() {
		NeutronMP.onTrackAlbumArtUpdated("a", png(40, 30));
		idle();
		Bitmap first = service.artwork;
		assertNotNull(first);
		NeutronMP.onTrackAlbumArtUpdated("a", png(40, 30));
		idle();
		// The same bytes for the same key keep the old Bitmap object, while new bytes replace it.
		// A null image for "LOGO" clears the artwork.
		assertSame(first, service.artwork);
		NeutronMP.onTrackAlbumArtUpdated("a", png(20, 10));
		idle();
		assertNotSame(first, service.artwork);
		assertEquals(20, service.artwork.getWidth());
		NeutronMP.onTrackAlbumArtUpdated("LOGO", null);
		idle();
		assertNull(service.artwork);
	}

	@Test
	public void ringtoneFailuresAreReported() throws Exception {
		String fail = app.getString(R.string.msg_ringtone_fail) + ". ";
		NeutronMP.onSetRingtone("Artist", "Song", new File(Environment.getExternalStorageDirectory(), "none.mp3").getPath());
		idle();
		// A path with no file gives the file failure, and an existing file whose extension has no
		// MIME type gives the format failure. Both messages are built as the prefix, ". ", the
		// reason and "!".
		assertEquals(fail + app.getString(R.string.fail_file) + "!", ShadowToast.getTextOfLatestToast());
		NeutronMP.onSetRingtone("Artist", "Song", file("song.qqq").getPath());
		idle();
		assertEquals(fail + app.getString(R.string.fail_format) + "!", ShadowToast.getTextOfLatestToast());
		// Without the first field the request is dropped.
		NeutronMP.onSetRingtone("", "Song", file("song.mp3").getPath());
		idle();
		// The dropped third request shows no toast, inserts no row and sets no default ringtone.
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(MediaProvider.inserted);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
