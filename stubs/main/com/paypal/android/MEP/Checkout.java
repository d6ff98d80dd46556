/*
 * Stand-in for the PayPal MEP library's checkout screen, which the app's manifest declares. It
 * shows nothing and asks for no money: it answers the delegate that came with t's checkout intent
 * (unpaid unless a test called t.setPaid) and returns to the screen that started it.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

/** Started by t's checkout intent; finishes at once with RESULT_OK when paid, else RESULT_CANCELED. */
public class Checkout extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean paid = t.answer((t.ResultDelegate) getIntent().getSerializableExtra(t.EXTRA_DELEGATE));
		setResult(paid ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
