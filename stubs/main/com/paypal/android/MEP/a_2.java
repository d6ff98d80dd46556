/*
 * Stand-in for the PayPal MEP library (PayPal Mobile Payments, package com.paypal.android.MEP),
 * an outside library that no registry serves. It holds only the members NeutronMPPayPP calls.
 * See t for how the stand-in answers.
 */
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

/** Invoice data: tax, shipping and the item list. */
public class a_2 implements Serializable {
	private BigDecimal tax;
	private BigDecimal shipping;
	private final ArrayList<g> items = new ArrayList<g>();

	public void a(BigDecimal tax) {
		this.tax = tax;
	}

	public void b(BigDecimal shipping) {
		this.shipping = shipping;
	}

	/** The items; the caller adds to this list. */
	public ArrayList<g> c() {
		return items;
	}
}
