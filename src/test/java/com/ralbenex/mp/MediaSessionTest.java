package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Environment;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The media session. Under Robolectric a MediaController is a shadow that is not linked to
 * the session, so what the session publishes is kept by RecordingSession (what the system's session
 * record receives), and transport controls come in through the session's ISessionCallback stub,
 * which is where the system delivers a controller's commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaSessionTest.RecordingSession.class)
public class MediaSessionTest {

	@Implements(MediaSession.class)
	public static class RecordingSession extends ShadowMediaSession {
		MediaMetadata metadata;
		PlaybackState state;
		PendingIntent activity;
		@Implementation protected void setMetadata(MediaMetadata m) { metadata = m; }
		@Implementation protected void setPlaybackState(PlaybackState s) { state = s; }
		@Implementation protected void setSessionActivity(PendingIntent pi) { activity = pi; }
	}

	private NeutronMPService service;

	@Before
	public void setUp() {
		TestHost.prepare();
		ShadowNeutronMP.settings.put("RemoteVolume", "1");
		service = TestHost.startService(TestHost.FOREGROUND).get();
		idle();
		NeutronMP.onTrackStateUpdated(1, 7L, "Song", "Artist", "Album", "/m/song.mp3", 185000L, 65000L, 1, 0);
		NeutronMP.onTrackRatingUpdated(7L, 3);
		idle();
		ShadowNeutronMP.calls.clear();
	}

	private void idle() {
		TestHost.idle(service, 5, 0, 200);
	}

	private MediaSession session() {
		assertNotNull("no media session", service.getSessionHolder());
		return service.getSessionHolder().session;
	}

	/** A controller's command as the system hands it to the session: ISessionCallback.on<name>(pkg, pid, uid, args). */
	private List<String> send(String name, Object... args) {
		ShadowNeutronMP.calls.clear();
		Object stub = ReflectionHelpers.getField(session(), "mCbStub");
		ClassParameter<?>[] p = new ClassParameter<?>[3 + args.length];
		p[0] = ClassParameter.from(String.class, "com.example.remote");
		p[1] = ClassParameter.from(int.class, 1);
		p[2] = ClassParameter.from(int.class, 10001);
		for (int i = 0; i < args.length; i++) {
			Class<?> c = args[i] instanceof Long ? long.class : args[i] instanceof Integer ? int.class : args[i] instanceof Rating ? Rating.class
					: args[i] instanceof String ? String.class : android.os.Bundle.class;
			p[3 + i] = ClassParameter.from(c, args[i]);
		}
		ReflectionHelpers.callInstanceMethod(stub, name, p);
		idle();
		return ShadowNeutronMP.callsTo("COREAction");
	}

	@Test
	public void sessionPublishesTheTrackAndItsCommandsReachTheEngine() {
		RecordingSession rec = Shadow.extract(session());
		assertNotNull("no metadata published", rec.metadata);
		assertEquals("Song", rec.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
		assertEquals("Artist", rec.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
		assertEquals("Album", rec.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
		assertEquals("Artist", rec.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST));
		assertEquals(250000L, rec.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
		assertEquals(3f, rec.metadata.getRating(MediaMetadata.METADATA_KEY_USER_RATING).getStarRating(), 0f);
		assertEquals(185000L, rec.state.getPosition());
		assertEquals(2, rec.state.getCustomActions().size());

		assertEquals("[COREAction 1 1 0 0]", send("onPlay").toString());
		assertEquals("[COREAction 0 1 0 0]", send("onPause").toString());
		assertEquals("[COREAction 2 1 0 0]", send("onNext").toString());
		assertEquals("[COREAction 30 1 0 42000]", send("onSeekTo", 42000L).toString());
		assertEquals("[COREAction 32 1 4 0]", send("onRate", Rating.newStarRating(Rating.RATING_5_STARS, 4.7f)).toString());
	}

	@Test
	public void remoteVolumeSetsTheMusicStream() {
		send("onSetVolumeTo", 60);
		android.media.AudioManager am = (android.media.AudioManager) service.getSystemService(android.content.Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
		assertEquals(Math.round(max * 0.6f), am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
		assertEquals(60, service.getSessionHolder().volumeProvider.getCurrentVolume());
	}

	@Test
	public void engineGainGoesToTheRemoteVolumeAndTheSessionOpensThePlayer() {
		NeutronMP.onSetGlobalAudioGain(0.4f);
		idle();
		assertEquals(40, service.getSessionHolder().volumeProvider.getCurrentVolume());
		RecordingSession rec = Shadow.extract(session());
		assertTrue(shadowOf(rec.activity).isActivityIntent());
		assertEquals(NeutronMPCore.class.getName(), shadowOf(rec.activity).getSavedIntent().getComponent().getClassName());
	}

	private int loopIcon(String name, String value) {
		ShadowNeutronMP.changeSetting(name, value);
		idle();
		RecordingSession rec = Shadow.extract(session());
		return rec.state.getCustomActions().get(0).getIcon();
	}

	@Test
	public void loopActionShowsLoopOffOrTheLoopMode() {
		assertEquals(R.drawable.button_ms_flat_loop_off, loopIcon("Loop", "0"));
		assertEquals(R.drawable.button_ms_flat_loop_off, loopIcon("LoopMode", "Single"));
		assertEquals(R.drawable.button_ms_flat_single, loopIcon("Loop", "1"));
		assertEquals(R.drawable.button_ms_flat_loop_ab, loopIcon("LoopMode", "LoopAB"));
		assertEquals(R.drawable.button_ms_flat_loop, loopIcon("LoopMode", "List"));
	}

	@Test
	public void oneSessionOnlyAndItIsActiveAgainAfterABrowserLeftWhilePaused() {
		NeutronMP.onTrackStateUpdated(0, 7L, "Song", "Artist", "Album", "/m/song.mp3", 185000L, 65000L, 1, 0);
		idle();
		service.postUpdate(false, false);
		idle();
		assertFalse(session().isActive());
		NeutronMP.onTrackStateUpdated(1, 8L, "Next", "Artist", "Album", "/m/next.mp3", 0L, 200000L, 2, 0);
		idle();
		assertTrue(session().isActive());
		assertNull(service.remoteControlController);
	}

	@Test
	public void ratingWithoutStarsIsClampedToZero() {
		assertEquals("[COREAction 32 1 0 0]", send("onRate", Rating.newUnratedRating(Rating.RATING_5_STARS)).toString());
		assertEquals("[COREAction 32 1 0 0]", send("onRate", Rating.newHeartRating(true)).toString());
	}

	@Test
	public void fastForwardAndRewindShareOneSeekToggle() {
		assertEquals("[COREAction 18 1 1 0]", send("onFastForward").toString());
		assertEquals("[COREAction 19 1 0 0]", send("onRewind").toString());
		assertEquals("[COREAction 19 1 1 0]", send("onRewind").toString());
	}

	@Test
	public void customActionsToggleLoopAndShuffle() {
		assertEquals("[COREAction 37 1 1 0]", send("onCustomAction", "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP", null).toString());
		send("onCustomAction", "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE", null);
		assertTrue(service.shuffle);
		assertTrue(ShadowNeutronMP.calls.toString(), ShadowNeutronMP.calls.contains("APPSettingSet Shuffle 1 true"));
	}

	@Test
	public void searchAndMediaIdFromTheBrowserPlay() throws Exception {
		android.os.Bundle extras = new android.os.Bundle();
		extras.putString(android.provider.MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/artist");
		send("onPlayFromSearch", "Band", extras);
		assertEquals("[COREOnPlayFile search-play://raw:Band|artist:Band -1]", ShadowNeutronMP.callsTo("COREOnPlayFile").toString());

		java.io.File music = new java.io.File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		new java.io.File(music, "a.mp3").createNewFile();
		ShadowNeutronMP.folders.add(music.getPath());
		send("onPlayFromMediaId", "0!root;f0", null);
		assertEquals(new java.io.File(music, "a.mp3").getPath(), ShadowNeutronMP.lastPlayed);
	}
}
