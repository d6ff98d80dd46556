/*
 * Stand-in for the PayPal MEP library (PayPal Mobile Payments, package com.paypal.android.MEP),
 * an outside library that no registry serves. It holds only the members NeutronMPPayPP calls,
 * and the getters t's checkout reads. See t for how it answers.
 */
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

/** A payment: what t's checkout sends. */
public class d implements Serializable {
	private String currency;
	private String recipient;
	private BigDecimal amount;
	private boolean lCalled;
	private String merchantName;
	private String memo;
	private String customId;
	private String description;

	/** Currency code, e.g. "USD". */
	public void a(String currency) {
		this.currency = currency;
	}

	/** The payee's account. */
	public void b(String recipient) {
		this.recipient = recipient;
	}

	/** The amount to pay. */
	public void a(BigDecimal amount) {
		this.amount = amount;
	}

	/**
	 * A step the screen calls after the amount; what it sets in the real library can't be told
	 * from the call, so the stand-in only records that it ran.
	 */
	public void l() {
		lCalled = true;
	}

	/** The merchant name shown to the payer. */
	public void e(String merchantName) {
		this.merchantName = merchantName;
	}

	/** The note that goes with the payment. */
	public void c(String memo) {
		this.memo = memo;
	}

	/** The payer-side id the payment is tied to. */
	public void d(String customId) {
		this.customId = customId;
	}

	/** The text sent with the confirmation. */
	public void f(String description) {
		this.description = description;
	}

	public String currency() {
		return currency;
	}

	public String recipient() {
		return recipient;
	}

	public BigDecimal amount() {
		return amount;
	}

	public String merchantName() {
		return merchantName;
	}

	public String memo() {
		return memo;
	}

	public String customId() {
		return customId;
	}

	public String description() {
		return description;
	}
}
