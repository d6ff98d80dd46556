/*
 * Tests the five home-screen widgets before and after the service runs. It covers the defaults and
 * tap targets without a service, the text, progress, cover and play state the service fills in,
 * and buildViews' mode bits. It also covers how often cover and progress changes reach the widgets
 * and the media session. LauncherUpdates routes update calls to placed ids the way a launcher
 * applies them, so getViewFor shows each update. Each test starts from a reset host with one
 * widget of each kind and no current service.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The five home-screen widgets, without and with the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WidgetsTest.LauncherUpdates.class, MediaSessionTest.RecordingSession.class })
public class WidgetsTest {
	/** The host updates placed widgets by id alone: updates by provider and partial ones reach them so, as a launcher applies them. */
	@Implements(AppWidgetManager.class)
	public static class LauncherUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Sends a provider-wide update to every id placed for that provider.
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			// A partial update is applied as a full update of the given ids.
			updateAppWidget(ids, views);
		}
	}

	private static final String P = "com.ralbenex.mp.";
	private Application app;
	private ShadowAppWidgetManager widgets;
	private int mini, ctrl, maxi, maxiDisplay, miniDisplay;

	@Before
	public void setUp() {
		app = TestHost.prepare();
		NeutronMP.setCurrentService(null); // no service left from an earlier test
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// One widget per kind, created before any service exists.
		mini = widgets.createWidget(NeutronMPWidgetMini.class, R.layout.widget_mini);
		ctrl = widgets.createWidget(NeutronMPWidgetMiniCtrl.class, R.layout.widget_mini_ctrl);
		maxi = widgets.createWidget(NeutronMPWidgetMaxi.class, R.layout.widget_maxi);
		maxiDisplay = widgets.createWidget(NeutronMPWidgetMaxiDisplay.class, R.layout.widget_maxi_display);
		miniDisplay = widgets.createWidget(NeutronMPWidgetMiniDisplay.class, R.layout.widget_mini_display);
	}

	private String text(int widget, int id) {
		return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
	}

	private NeutronMPService startService() {
		NeutronMPService service = TestHost.startService(TestHost.FOREGROUND).get();
		// Thirty rounds without moving either clock, enough for the startup work to settle.
		TestHost.idle(service, 30, 0, 0);
		return service;
	}

	private String clicked(int widget, int id) {
		// Drains earlier started intents, so the next one read belongs to this tap.
		while (shadowOf(app).getNextStartedService() != null) { }
		widgets.getViewFor(widget).findViewById(id).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("a tap starts the service", started);
		return started.getAction();
	}

	@Test
	public void widgetsShowDefaultsThenTheServiceTrack() {
		// With no service, every widget shows "None".
		assertEquals("None", text(mini, R.id.widget__text_title));
		assertEquals("None", text(maxi, R.id.widget__large_title));
		assertEquals("None", text(maxiDisplay, R.id.widget__large_artist));
		assertEquals("None", text(miniDisplay, R.id.widget__text_title));
		assertEquals(R.drawable.logo_100x100, shadowOf(((android.widget.ImageView) widgets.getViewFor(mini)
				.findViewById(R.id.widget__icon)).getDrawable()).getCreatedFromResId());
		// no service: a tap on the cover opens the player
		widgets.getViewFor(maxi).findViewById(R.id.widget__icon).performClick();
		assertEquals(NeutronMPCore.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		NeutronMPService service = startService();
		NeutronMP.onTrackStateUpdated(1, 5L, "Song", "Artist", "Album", "/music/song.mp3", 60000L, 60000L, 3, 1);
		TestHost.idle(service, 5, 0, 0);
		assertEquals("Song", text(mini, R.id.widget__text_title));
		assertEquals("Artist - Album", text(mini, R.id.widget__text_sub_0));
		assertEquals("Song", text(maxi, R.id.widget__large_title));
		assertEquals("Artist", text(maxiDisplay, R.id.widget__large_artist));
		assertEquals("Song", text(miniDisplay, R.id.widget__text_title));
		// 60000 ms in with 60000 ms left gives 60000 / 120000 of a 10000 scale, 5000.
		assertEquals(5000, ((ProgressBar) widgets.getViewFor(mini).findViewById(R.id.widget_mini__progress_bar)).getProgress());
		// Playing state 1 shows the stop button.
		assertEquals(View.VISIBLE, widgets.getViewFor(ctrl).findViewById(R.id.widget__button_stop).getVisibility());

		assertEquals(P + "ACTION_PLAYER_NEXT", clicked(ctrl, R.id.widget__button_next));
		assertEquals(P + "ACTION_PLAYER_MODE.SHUFFLE", clicked(ctrl, R.id.widget__button_shuffle));
	}

	private View apply(android.widget.RemoteViews views) {
		return views.apply(app, new android.widget.FrameLayout(app));
	}

	@Test
	public void modeBitsPickWhatIsFilledAndTheSubtitleAlternates() {
		NeutronMPService service = startService();
		NeutronMP.onTrackStateUpdated(1, 5L, "Song", "Artist", "Album", "/music/song.mp3", 60000L, 60000L, 3, 1);
		shadowOf(service.handler.getLooper()).idle();
		// Mode bit 1 fills the texts only, so progress stays 0 without bit 4.
		View texts = apply(NeutronMPWidgetMini.buildViews(app, 1, true));
		assertEquals("Song", ((TextView) texts.findViewById(R.id.widget__text_title)).getText().toString());
		assertEquals(0, ((ProgressBar) texts.findViewById(R.id.widget_mini__progress_bar)).getProgress());
		View cover = apply(NeutronMPWidgetMini.buildViews(app, 2, true));
		// Bit 2 sets the cover; with no art given it is the logo drawable.
		assertEquals(R.drawable.logo, shadowOf(((android.widget.ImageView) cover.findViewById(R.id.widget__icon))
				.getDrawable()).getCreatedFromResId());
		// Bit 8 colours the top layout with the service's backgroundColor.
		service.backgroundColor = 0xff123456;
		View colours = apply(NeutronMPWidgetMini.buildViews(app, 8, true));
		assertEquals(0xff123456, ((android.graphics.drawable.ColorDrawable) colours.findViewById(R.id.widget__layout_top)
				.getBackground()).getColor());
		// progress alone (bit 4, no bit 1): after five seconds the subtitle swaps to "album - artist", once
		NeutronMPWidgetMini.swapSubtitle = false;
		// Six seconds back is past the five-second wait, so the next progress build swaps the
		// subtitle.
		NeutronMPWidgetMini.lastUpdateTime = System.currentTimeMillis() - 6000;
		View progress = apply(NeutronMPWidgetMini.buildViews(app, 4, true));
		assertEquals(5000, ((ProgressBar) progress.findViewById(R.id.widget_mini__progress_bar)).getProgress());
		assertEquals("Album - Artist", ((TextView) progress.findViewById(R.id.widget__text_sub_0)).getText().toString());
		View again = apply(NeutronMPWidgetMini.buildViews(app, 4, true));
		// A second build right away keeps the swapped order, because swapSubtitle has already
		// flipped to true.
		assertTrue(!"Artist - Album".equals(((TextView) again.findViewById(R.id.widget__text_sub_0)).getText().toString()));
		assertTrue(NeutronMPWidgetMini.swapSubtitle);
	}

	private int progress(int widget) {
		return ((ProgressBar) widgets.getViewFor(widget).findViewById(R.id.widget_mini__progress_bar)).getProgress();
	}

	@Test
	public void coverAndProgressRefreshTheWidgetsAndTheSessionWithoutEngineCommands() {
		NeutronMPService service = startService();
		NeutronMP.onTrackStateUpdated(1, 5L, "Song", "Artist", "Album", "/music/song.mp3", 60000L, 60000L, 3, 1);
		TestHost.idle(service, 5, 0, 0);
		ShadowNeutronMP.calls.clear();
		// A 40 by 30 image, so both the session art and the widget cover must be 40 wide.
		NeutronMP.onTrackAlbumArtUpdated("/music/song.mp3", EngineCallbacksTest.png(40, 30));
		TestHost.idle(service, 5, 0, 100);
		// The session's shadow records the last metadata set on it.
		MediaSessionTest.RecordingSession session = Shadow.extract(service.getSessionHolder().session);
		assertEquals(40, session.metadata.getBitmap(MediaMetadata.METADATA_KEY_ART).getWidth());
		ImageView cover = (ImageView) widgets.getViewFor(mini).findViewById(R.id.widget__icon);
		assertEquals(40, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());

		// no UI shown: progress reaches the widgets at most once in ten seconds
		NeutronMP.onTrackProgressUpdated(0, 1, 30, 0, 2, 0, 1, 90000L, 30000L);
		TestHost.idle(service, 5, 0, 0);
		assertEquals(5000, progress(mini));
		// Ten seconds on the main clock later the same update gets through.
		TestHost.idle(service, 1, 10000, 0);
		NeutronMP.onTrackProgressUpdated(0, 1, 30, 0, 2, 0, 1, 90000L, 30000L);
		TestHost.idle(service, 5, 0, 0);
		assertEquals(7500, progress(mini));
		// the UI shown: once a second
		service.uiVisible = true;
		// With the UI shown the limit is one second, so 1001 ms is enough; 108000 of 120000 gives
		// 9000.
		TestHost.idle(service, 1, 1001, 0);
		NeutronMP.onTrackProgressUpdated(0, 1, 48, 0, 2, 0, 1, 108000L, 12000L);
		TestHost.idle(service, 5, 0, 0);
		assertEquals(9000, progress(mini));
		// Cover art and progress updates send no engine commands.
		assertEquals("[]", ShadowNeutronMP.callsTo("COREAction").toString());
	}
}
