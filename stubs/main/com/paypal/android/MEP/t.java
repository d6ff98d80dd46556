/*
 * Stand-in for the PayPal MEP library (PayPal Mobile Payments, package com.paypal.android.MEP),
 * an outside library that no registry serves. It holds only the members NeutronMPPayPP calls.
 * It is a billing service: checkout answers unpaid; only a test's own
 * call to setPaid may make it answer paid. It takes no money and talks to no server.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Serializable;

/** The library object: set up once (a(Context, String)), then reached through a(). */
public final class t {
	/** Action of the checkout intent that checkout returns. */
	public static final String ACTION_CHECKOUT = "com.paypal.android.MEP.CHECKOUT";
	public static final String EXTRA_CURRENCY = "currency";
	public static final String EXTRA_AMOUNT = "amount";
	public static final String EXTRA_RECIPIENT = "recipient";
	public static final String EXTRA_MERCHANT = "merchant";
	public static final String EXTRA_MEMO = "memo";
	public static final String EXTRA_CUSTOM_ID = "customId";
	public static final String EXTRA_DESCRIPTION = "description";
	public static final String EXTRA_DELEGATE = "delegate";

	/** Payment status given with a paid answer. */
	public static final String STATUS_COMPLETED = "COMPLETED";
	/** Payment status given with the unpaid answer. */
	public static final String STATUS_NOT_PAID = "NOT_PAID";

	/** Receives the answer of a checkout. It travels with the checkout, so it is Serializable. */
	public interface ResultDelegate extends Serializable {
		/** Paid: the service's key of the payment and its status. */
		void onPaymentSucceeded(String payKey, String paymentStatus);

		/** Not paid: nothing was taken. */
		void onPaymentCanceled(String paymentStatus);
	}

	private static t instance;
	private static String paidKey;

	private final String appId;
	private String language;
	private int setupSteps;
	private m button;

	private t(String appId) {
		this.appId = appId;
	}

	/** The library once set up, or null before that (or after a failed setup). */
	public static synchronized t a() {
		return instance;
	}

	/**
	 * Sets the library up for the app id. Setup needs a connected network (the library reaches
	 * PayPal's service); without one, or without an app id, it throws IllegalStateException and
	 * a() stays null.
	 */
	public static synchronized t a(Context context, String appId) {
		if (context == null || appId == null || appId.length() == 0)
			throw new IllegalStateException("PayPal library: no context or app id");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
		if (network == null || !network.isConnected())
			throw new IllegalStateException("PayPal library: no network connection");
		instance = new t(appId);
		return instance;
	}

	/** The language of the library's screens, e.g. "en_US". */
	public void a(String language) {
		this.language = language;
	}

	/**
	 * q, r and s are setup steps the screen calls after the language; what each sets in the real
	 * library can't be told from the calls, so the stand-in only notes which ran.
	 */
	public void q() {
		setupSteps |= 1;
	}

	public void r() {
		setupSteps |= 2;
	}

	public void s() {
		setupSteps |= 4;
	}

	/** The pay button; the caller adds it to its layout and listens for its clicks. */
	public m a(Context context) {
		button = new m(context);
		return button;
	}

	/**
	 * Checkout of the payment: returns the checkout intent carrying the payment and the delegate,
	 * for startActivityForResult; it starts the checkout screen Checkout, which answers the
	 * delegate. The pay button stays disabled until its b().
	 */
	public Intent a(d payment, Context context, ResultDelegate delegate) {
		if (button != null)
			button.setEnabled(false);

		Intent intent = new Intent(ACTION_CHECKOUT);
		if (context != null)
			intent.setClassName(context, Checkout.class.getName());
		intent.putExtra(EXTRA_CURRENCY, payment.currency());
		intent.putExtra(EXTRA_AMOUNT, payment.amount() != null ? payment.amount().toPlainString() : null);
		intent.putExtra(EXTRA_RECIPIENT, payment.recipient());
		intent.putExtra(EXTRA_MERCHANT, payment.merchantName());
		intent.putExtra(EXTRA_MEMO, payment.memo());
		intent.putExtra(EXTRA_CUSTOM_ID, payment.customId());
		intent.putExtra(EXTRA_DESCRIPTION, payment.description());
		intent.putExtra(EXTRA_DELEGATE, delegate);
		return intent;
	}

	/** Answers the delegate of a checkout: unpaid unless a test called setPaid. True when paid. */
	static boolean answer(ResultDelegate delegate) {
		String key;
		synchronized (t.class) {
			key = paidKey;
		}
		if (delegate != null) {
			if (key != null)
				delegate.onPaymentSucceeded(key, STATUS_COMPLETED);
			else
				delegate.onPaymentCanceled(STATUS_NOT_PAID);
		}
		return key != null;
	}

	/**
	 * For tests only: a non-null pay key makes later checkouts answer paid with that key; null
	 * goes back to unpaid.
	 */
	public static synchronized void setPaid(String payKey) {
		paidKey = payKey;
	}

	/** For tests only: forgets the set-up library and the paid answer. */
	public static synchronized void reset() {
		instance = null;
		paidKey = null;
	}
}
