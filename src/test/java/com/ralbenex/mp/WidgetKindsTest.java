/*
 * Parameterized over placements: each of the five widget kinds placed alone, then all five
 * together. It checks that every placed widget follows the service's title, play/stop state, mode
 * icons and time text. It also checks that widgets enabled or disabled while the service runs are
 * taken in or dropped. KINDS, LAYOUTS and FLAGS share one index per kind, so a kind's class,
 * layout and service flag must stay at the same position in all three.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Each widget kind placed alone, and all five together, follow the service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = WidgetsTest.LauncherUpdates.class)
public class WidgetKindsTest {
	private static final List<Class<? extends AppWidgetProvider>> KINDS = Arrays.asList(NeutronMPWidgetMini.class,
			NeutronMPWidgetMiniCtrl.class, NeutronMPWidgetMaxi.class, NeutronMPWidgetMaxiDisplay.class, NeutronMPWidgetMiniDisplay.class);
	private static final int[] LAYOUTS = { R.layout.widget_mini, R.layout.widget_mini_ctrl, R.layout.widget_maxi,
			R.layout.widget_maxi_display, R.layout.widget_mini_display };
	/** The kind numbers the providers give the service (sendDelayedFlag, isWidgetEnabled). */
	private static final int[] FLAGS = { 3, 2, 5, 4, 1 };
	private static final int[] TITLES = { R.id.widget__text_title, R.id.widget__large_title };
	private static final int[] TIMES = { R.id.widget__large_progress_time, R.id.widget_mini_dspl__progress_time };

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> placements() {
		List<Object[]> placements = new ArrayList<>();
		for (int k = 0; k < KINDS.size(); k++)
			placements.add(new Object[] { KINDS.get(k).getSimpleName(), new int[] { k } });
		placements.add(new Object[] { "all", new int[] { 0, 1, 2, 3, 4 } });
		return placements;
	}

	private final int[] placed;
	/**
	 * The created widget ids, in placement order.
	 */
	private final List<Integer> ids = new ArrayList<>();
	private Application app;
	private ShadowAppWidgetManager widgets;
	private NeutronMPService service;

	public WidgetKindsTest(String name, int[] placed) {
		this.placed = placed;
	}

	@Before
	public void setUp() {
		app = TestHost.prepare();
		NeutronMP.setCurrentService(null); // no service left from an earlier test
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	private void place() {
		for (int k : placed)
			ids.add(widgets.createWidget(KINDS.get(k), LAYOUTS[k]));
		idle();
	}

	private void startService() {
		service = TestHost.startService(TestHost.FOREGROUND).get();
		idle();
	}

	private void idle() {
		// Five rounds, the service clock moved 100 ms in each, so delayed widget updates have run.
		TestHost.idle(service, 5, 0, 100);
	}

	private void track(int state, long id, String title) {
		// 130000 and 110000 make a 240000 ms track 130000 ms in, which the service shows as "02:10
		// / 04:00".
		NeutronMP.onTrackStateUpdated(state, id, title, "Artist", "Album", "/m/" + title + ".mp3", 130000L, 110000L, 1, 0);
		idle();
	}

	/** The views of these ids in the placed widgets; a kind without one is passed over. */
	private List<View> views(int... viewIds) {
		List<View> found = new ArrayList<>();
		for (int id : ids)
			for (int viewId : viewIds)
				if (widgets.getViewFor(id).findViewById(viewId) != null)
					found.add(widgets.getViewFor(id).findViewById(viewId));
		return found;
	}

	private void assertTexts(String text, int... viewIds) {
		for (View v : views(viewIds))
			assertEquals(text, ((TextView) v).getText().toString());
	}

	private void assertPlayShown(boolean playShown) {
		for (View v : views(R.id.widget__button_play))
			assertEquals(playShown ? View.VISIBLE : View.GONE, v.getVisibility());
		for (View v : views(R.id.widget__button_stop))
			assertEquals(playShown ? View.GONE : View.VISIBLE, v.getVisibility());
	}

	@Test
	public void placedWidgetsFollowTracksPlayStateModesAndTime() {
		place();
		startService();
		track(1, 1L, "One");
		assertTexts("One", TITLES);
		// While playing, the stop button shows and play is gone.
		assertPlayShown(false);
		track(1, 2L, "Two");
		assertTexts("Two", TITLES);
		track(0, 2L, "Two");
		assertPlayShown(true);
		track(1, 2L, "Two");
		assertPlayShown(false);

		ShadowNeutronMP.changeSetting("Shuffle", "1");
		ShadowNeutronMP.changeSetting("Loop", "1");
		idle();
		for (View v : views(R.id.widget__button_pbmode))
			assertEquals(R.drawable.button_flat_loop_on, shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
		for (View v : views(R.id.widget__button_shuffle)) {
			assertEquals(R.drawable.button_flat_shuffle_on, shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
			// Drains earlier started intents, so the next one is the one this click starts.
			while (shadowOf(app).getNextStartedService() != null) { }
			v.performClick();
			Intent shuffle = shadowOf(app).getNextStartedService();
			// Shuffle is on, so the tap asks for off; the default true makes an absent extra fail
			// too.
			assertFalse("the next tap turns shuffle off", shuffle.getBooleanExtra("v", true));
		}

		// Moves the main clock 10001 ms, past the ten-second limit on progress updates to widgets.
		TestHost.idle(service, 1, 10001, 0);
		NeutronMP.onTrackProgressUpdated(0, 2, 10, 0, 4, 0, 1, 130000L, 110000L);
		idle();
		assertEquals("02:10 / 04:00", service.progressTimeText);
		assertTexts("02:10 / 04:00", TIMES);
	}

	@Test
	public void aWidgetPlacedOrRemovedWhileTheServiceRunsIsTakenInOrDropped() {
		startService();
		track(1, 1L, "One");
		place();
		// the host sends ENABLED to the first provider only; the system sends it to the first widget of each kind
		for (int i = 1; i < ids.size(); i++)
			widgets.getAppWidgetProviderFor(ids.get(i)).onEnabled(app);
		idle();
		for (int k : placed)
			assertTrue(service.isWidgetEnabled(FLAGS[k]));
		track(0, 2L, "Two");
		assertTexts("Two", TITLES);
		assertPlayShown(true);

		for (int id : ids)
			widgets.getAppWidgetProviderFor(id).onDisabled(app);
		idle();
		for (int k : placed)
			assertFalse(service.isWidgetEnabled(FLAGS[k]));
		// Once every provider is disabled the service holds no widgets.
		assertFalse(service.hasWidgets());
	}
}
