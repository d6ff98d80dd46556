package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.ralbenex.player.MediaNotification;
import com.ralbenex.player.NotificationHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ongoing-task (idle) and now-playing foreground notifications and their channels. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private static final String P = "com.ralbenex.mp.";
	private Application app;
	private NotificationManager nm;
	private NeutronMPService service;

	@Before
	public void setUp() {
		app = TestHost.prepare();
		nm = app.getSystemService(NotificationManager.class);
		// started and bound as NeutronMPCore does it
		service = TestHost.startService(TestHost.FOREGROUND).get();
		for (int i = 0; i < 20 && !service.isRunning(); i++) idle();
		idle();
	}

	private void idle() {
		TestHost.idle(service, 3, 0, 0);
	}

	private void track(int state) {
		NeutronMP.onTrackStateUpdated(state, 5L, "Song", "Artist", "Album", "/music/song.mp3", 65000L, 120000L, 3, 1);
		idle();
	}

	private Notification foreground() {
		return shadowOf(service).getLastForegroundNotification();
	}

	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static String action(Notification.Action a) {
		return shadowOf(a.actionIntent).getSavedIntent().getAction();
	}

	@Test
	public void idleThenNowPlayingNotificationWithWorkingActions() {
		Notification n = foreground();
		assertNotNull("engine started: ongoing-task notification in the foreground", n);
		assertEquals(P + "ntf_idle", n.getChannelId());
		assertEquals("Idle", text(n));
		assertEquals("Ongoing task", nm.getNotificationChannel(P + "ntf_idle").getName().toString());
		assertEquals("Working now", nm.getNotificationChannel(P + "ntf_active").getName().toString());

		track(1);
		n = foreground();
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(P + "ntf_active", n.getChannelId());
		assertEquals("Song", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Artist - Album", text(n));
		assertEquals(4, n.actions.length);
		String[] expected = { "ACTION_PLAYER_PREV", "ACTION_PLAYER_STOP_NF", "ACTION_PLAYER_NEXT", "ACTION_CLOSE" };
		for (int i = 0; i < 4; i++) {
			assertEquals(P + expected[i], action(n.actions[i]));
			assertEquals(NeutronMPService.class.getName(),
					shadowOf(n.actions[i].actionIntent).getSavedIntent().getComponent().getClassName());
		}
		// pressing next: the intent reaches the service, which asks the engine for the next track (command 2)
		int before = ShadowNeutronMP.callsTo("COREAction").size();
		Intent sent = shadowOf(n.actions[2].actionIntent).getSavedIntent();
		service.onStartCommand(sent, 0, 2);
		idle();
		java.util.List<String> calls = ShadowNeutronMP.callsTo("COREAction");
		assertTrue(calls.toString(), calls.size() > before && calls.get(before).startsWith("COREAction 2 "));
	}

	@Test
	public void playOrStopActionFollowsThePlayState() {
		track(0);
		assertEquals(P + "ACTION_PLAYER_PLAY", action(MediaNotification.buildMediaNotification(service, null).actions[1]));
		track(1);
		assertEquals(P + "ACTION_PLAYER_STOP_NF", action(MediaNotification.buildMediaNotification(service, null).actions[1]));
	}

	@Test
	public void subTextIsTheTrackOfTheCount() {
		NeutronMP.onTrackStateUpdated(1, 5L, "Song", "Artist", "Album", "/music/song.mp3", 65000L, 120000L, 3, 12);
		idle();
		assertEquals("3/12", String.valueOf(foreground().extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
		NeutronMP.onTrackStateUpdated(1, 6L, "Next", "Artist", "Album", "/music/next.mp3", 0L, 120000L, 7, 9);
		idle();
		assertEquals("7/9", String.valueOf(foreground().extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
	}

	@Test
	public void wakeTimeShownIn24And12HourClock() {
		NeutronMP.onWakeTimerSet(true, 7, 5);
		idle();
		assertEquals("Wake timer 07:05.", text(foreground()));
		ShadowNeutronMP.changeSetting("ClockMode", "1");
		idle();
		NeutronMP.onWakeTimerSet(true, 7, 5);
		idle();
		assertEquals("Wake timer 7:05 AM.", text(foreground()));
		NeutronMP.onWakeTimerSet(true, 19, 5);
		idle();
		assertEquals("Wake timer 7:05 PM.", text(foreground()));
	}

	@Test
	public void channelIsCreatedOnceAndKeepsItsName() {
		NotificationHelper.createChannelIfNeeded(service, P + "ntf_active", true);
		assertEquals(2, nm.getNotificationChannels().size());
		assertEquals("Working now", nm.getNotificationChannel(P + "ntf_active").getName().toString());
	}
}
