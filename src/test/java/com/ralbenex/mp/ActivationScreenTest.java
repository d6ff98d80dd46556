/*
 * Tests the activation screen end to end under Robolectric. The engine's purchase request opens it
 * for a result, and the tests wait out its startup text. They walk the view tree to read texts and
 * find the pay control, click it, run the checkout activity it starts and feed that result back.
 * Static state is shared across tests, so setUp clears the payment library's state and the
 * screen's stored result code, adds one device account and installs a fresh LicenseChecker.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.paypal.android.MEP.Checkout;
import com.paypal.android.MEP.m;
import com.paypal.android.MEP.t;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The activation screen NeutronMPPayPP on the PayPal library stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivationScreenTest {
	private Application app;

	@Before
	public void setUp() {
		t.reset();
		NeutronMPPayPP.resultCode = 0;
		app = TestHost.prepare();
		// The account's name appears on screen and in the payment memo, so the asserts below
		// depend on exactly this one account.
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.org", "com.google"));
		// What NeutronMP.onCreate sets before its licence check; no key is made or passed.
		NeutronMP.license = new unnamed.LicenseChecker(app);
	}

	/** The launcher activity, bound to its service, with the engine started. */
	private NeutronMPCore startProgram() {
		// The service exists before the activity is set up, because the activity binds it when
		// starting.
		NeutronMPService service = TestHost.bindable(Robolectric.buildService(NeutronMPService.class).create().get());
		NeutronMPCore core = Robolectric.buildActivity(NeutronMPCore.class).setup().get();
		// Polls up to 100 rounds for the engine's start flag; if the flag never sets, the next
		// assert fails instead of the loop hanging.
		for (int i = 0; i < 100 && !ShadowNeutronMP.started; i++)
			TestHost.idle(service, 1, 50, 0);
		assertTrue(ShadowNeutronMP.started);
		ShadowLooper.idleMainLooper();
		return core;
	}

	/** Every visible text on the screen, buttons included. */
	private static List<String> shown(View v, List<String> out) {
		// A hidden view prunes its whole subtree, so text inside a GONE parent is not reported
		// even when the child itself is visible.
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private static List<String> shown(Activity a) {
		return shown(a.getWindow().getDecorView(), new ArrayList<String>());
	}

	private static <V extends View> V find(View v, Class<V> type, String text) {
		// With text null, the first view of the type in depth-first order wins; with text given,
		// the type must be a TextView kind, as the cast requires.
		if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null) return found;
			}
		return null;
	}

	/** Creates the screen from its intent, checks the waiting text, then lets the startup thread finish. */
	private NeutronMPPayPP open(Intent intent) throws InterruptedException {
		ActivityController<NeutronMPPayPP> c = Robolectric.buildActivity(NeutronMPPayPP.class, intent).create();
		// The waiting text must already show after create alone, before start and resume run.
		assertTrue(shown(c.get()).toString(), shown(c.get()).contains("Please wait, initializing..."));
		c.start().resume().visible();
		// Waits at most 200 rounds of 10 ms, about two seconds, and idles the main looper each
		// time so that results posted by the startup thread are applied. It returns even if the
		// text is still there.
		for (int i = 0; i < 200 && shown(c.get()).contains("Please wait, initializing..."); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return c.get();
	}

	/** Runs the checkout intent that Pay started in the stand-in's checkout screen and hands its result back. */
	private static void checkout(NeutronMPPayPP screen, ShadowActivity.IntentForResult started) {
		Checkout checkout = Robolectric.buildActivity(Checkout.class, started.intent).setup().get();
		// The checkout activity finishes during setup, and its result code and data go to the
		// screen as an activity result would.
		assertTrue(checkout.isFinishing());
		shadowOf(screen).receiveResult(started.intent, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
	}

	private static String joined(Activity a) {
		return String.join("\n", shown(a));
	}

	@Test
	public void engineOpensActivationScreenAndUnpaidCheckoutCancels() throws Exception {
		NeutronMPCore core = startProgram();
		NeutronMP.onActivatePurchase(0); // as the engine calls it
		ShadowLooper.idleMainLooper();
		// The screen is started for a result from the launcher activity, not from the application.
		ShadowActivity.IntentForResult opened = shadowOf(core).getNextStartedActivityForResult();
		assertNotNull(opened);
		assertEquals(NeutronMPPayPP.class.getName(), opened.intent.getComponent().getClassName());

		NeutronMPPayPP screen = open(opened.intent);
		String text = joined(screen);
		assertTrue(text, text.contains("ACTIVATION"));
		assertTrue(text, text.contains("Account [ user@example.org ]"));
		m pay = find(screen.getWindow().getDecorView(), m.class, null);
		assertNotNull(pay);
		assertTrue(pay.isShown());

		// From here on, starting an undeclared activity throws, so the checkout intent must
		// resolve to a declared activity.
		shadowOf(app).checkActivities(true); // starting an activity no one declares throws
		pay.performClick();
		ShadowActivity.IntentForResult checkout = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(t.ACTION_CHECKOUT, checkout.intent.getAction());
		assertEquals("1.99", checkout.intent.getStringExtra(t.EXTRA_AMOUNT));
		assertEquals("USD", checkout.intent.getStringExtra(t.EXTRA_CURRENCY));
		String memo = checkout.intent.getStringExtra(t.EXTRA_MEMO);
		String deviceId = NeutronMP.license.getDeviceId();
		assertFalse(deviceId.isEmpty());
		assertEquals("Neutron Music Player Activation: DeviceID[" + deviceId + "], Account[user@example.org].", memo);
		// The pay control stays disabled while checkout is out and is enabled again once the
		// result comes back.
		assertFalse(pay.isEnabled());

		checkout(screen, checkout);
		text = joined(screen);
		assertTrue(text, text.contains("CANCELED"));
		assertTrue(text, text.contains("Status [" + t.STATUS_NOT_PAID + "]."));
		assertTrue(pay.isEnabled());

		find(screen.getWindow().getDecorView(), Button.class, "Exit").performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		// A cancelled checkout stores no licence key, so getLicenseKey returns its null fallback.
		assertNull(NeutronMP.license.getLicenseKey(null));
	}

	/** Exit answers RESULT_OK only after a paid checkout. */
	@Test
	public void exitResultIsOkOnlyAfterPayment() throws Exception {
		Intent intent = new Intent(app, NeutronMPPayPP.class);
		NeutronMPPayPP screen = open(intent);
		find(screen.getWindow().getDecorView(), Button.class, "Exit").performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		// Makes the following checkout report a payment with this key; the reset in setUp clears
		// it before the next test.
		t.setPaid("PAYKEY-1");
		screen = open(intent);
		find(screen.getWindow().getDecorView(), m.class, null).performClick();
		checkout(screen, shadowOf(screen).getNextStartedActivityForResult());
		assertTrue(joined(screen), shown(screen).contains("SUCCESS"));
		find(screen.getWindow().getDecorView(), Button.class, "Exit").performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	/** Without a network the library can't start: FAILURE shows, with no pay button and no activation text. */
	@Test
	public void libraryFailingToStartShowsFailure() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the library's startup fails.
		shadowOf(cm).setActiveNetworkInfo(null);
		NeutronMPPayPP screen = open(new Intent(app, NeutronMPPayPP.class));
		String text = joined(screen);
		assertTrue(text, shown(screen).contains("FAILURE"));
		assertTrue(text, text.contains("Could not connect to PayPal"));
		assertFalse(text, text.contains("ACTIVATION"));
		assertNull(find(screen.getWindow().getDecorView(), m.class, null));
	}
}
