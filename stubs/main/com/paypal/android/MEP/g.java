/*
 * Stand-in for the PayPal MEP library (PayPal Mobile Payments, package com.paypal.android.MEP),
 * an outside library that no registry serves. It holds only the members NeutronMPPayPP calls.
 * See t for how the stand-in answers.
 */
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

/** One item of an invoice (a_2). */
public class g implements Serializable {
	private String name;
	private String id;
	private BigDecimal totalPrice;
	private BigDecimal unitPrice;
	private boolean fCalled;

	public void a(String name) {
		this.name = name;
	}

	public void b(String id) {
		this.id = id;
	}

	public void a(BigDecimal totalPrice) {
		this.totalPrice = totalPrice;
	}

	public void b(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	/**
	 * A step the screen calls last on the item; what it sets in the real library can't be told
	 * from the call, so the stand-in only records that it ran.
	 */
	public void f() {
		fCalled = true;
	}
}
