/*
 * Stand-in for the PayPal MEP library (PayPal Mobile Payments, package com.paypal.android.MEP),
 * an outside library that no registry serves. It holds only the members NeutronMPPayPP calls.
 * See t for how the stand-in answers.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

/** The pay button the library hands out (t.a(Context)). */
public class m extends Button {
	public m(Context context) {
		super(context);
		setText("Pay with PayPal");
	}

	/** Makes the button usable again after a checkout (checkout disables it). */
	public void b() {
		setEnabled(true);
	}
}
