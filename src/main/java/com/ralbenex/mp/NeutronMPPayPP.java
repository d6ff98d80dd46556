/*
 * Shows an activation screen that takes a payment through the PayPal library and reports the
 * outcome. onCreate starts StartupThread and then builds the view tree, with only a waiting
 * message and Exit visible. The thread sets up the library and posts to UiHandler, which on the
 * main thread either adds the pay button and info text or shows a failure message. A click on the
 * pay button builds the payment and starts checkout with request code 1. PaymentCallback stores
 * the outcome in the static result fields, onActivityResult displays them, and Exit returns
 * RESULT_OK to the caller only after a success.
 */
package com.ralbenex.mp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.paypal.android.MEP.a_2;
import com.paypal.android.MEP.d;
import com.paypal.android.MEP.g;
import com.paypal.android.MEP.m;
import com.paypal.android.MEP.t;

import java.math.BigDecimal;

public class NeutronMPPayPP extends Activity implements View.OnClickListener {
    private ScrollView scrollView;
    private m payButton;
    /**
     * These are static so PaymentCallback, which holds no reference to this screen, can write
     * them. They stay set across later openings of the screen in the same process.
     */
    public static String resultTitle;
    public static String resultMessage;
    public static String resultDetails;
	private TextView infoText;
    private TextView titleView;
    private TextView messageView;
    private TextView detailView;
	private LinearLayout buttonContainer;
	/**
	 * Holds 1 only after onPaymentSucceeded, and 0 at start or after a cancel. Exit reads it.
	 * Because it is static, a success stays recorded for later instances in the same process.
	 */
	public static int resultCode = 0;
	private Button exitButton;
    
	/**
	 * Bound to the main looper, so the startup thread's messages are handled on the UI thread.
	 */
	Handler handler = new UiHandler(this);

	// Initializes the PayPal library once
	static void initLibrary(NeutronMPPayPP activity) {
		// Setup runs only while t.a() returns null, so a later call, such as on a second visit to
		// this screen, skips it.
		if (t.a() == null) {
			t library = t.a(activity, "YOUR_PAYPAL_APP_ID");
			library.a("en_US");
			library.q();
			library.r();
			library.s();
		}
	}

	/**
	 * Runs on the UI thread through UiHandler. It reveals the info text, hides the waiting message
	 * and adds the button returned by t.a().a(this) to buttonContainer. Clicks on that button
	 * reach onClick.
	 */
	public final void showPayPalButton() {
		payButton = t.a().a(this);
		payButton.setOnClickListener(this);
		buttonContainer.addView(payButton);
		infoText.setVisibility(View.VISIBLE);
		messageView.setText("");
		messageView.setVisibility(View.GONE);
	}
	
	/**
	 * Keeps the waiting message view visible but replaces its text, and shows the title. No pay
	 * button is added, so only Exit remains usable.
	 */
	public final void showFailure() {
        titleView.setText("FAILURE");
        messageView.setText("Could not connect to PayPal. Check your Internet connection and try again.");
        titleView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Started before the views are built. Its message still cannot be handled until onCreate
		// returns, because onCreate runs on the main looper that UiHandler uses, so the views
		// exist by the time the message is handled.
		StartupThread startup = new StartupThread(this);
		startup.start();
		
		scrollView = new ScrollView(this);
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.MATCH_PARENT));
		scrollView.setBackgroundColor(Color.BLACK);
		
		LinearLayout content = new LinearLayout(this);
		content.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(10, 10, 10, 10);
		content.setBackgroundColor(Color.TRANSPARENT);
		
        buttonContainer = new LinearLayout(this);
        buttonContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.setPadding(0, 5, 0, 5);
        // Starts hidden and is shown by showPayPalButton, so the terms and account appear only
        // once the button can be offered.
        infoText = new TextView(this);
        infoText.setGravity(Gravity.CENTER_HORIZONTAL);
        String s = "ACTIVATION\n";
        s += "\n";
        s += "Activation is valid for THIS device ONLY using pair DeviceId and Account.\n";
        s += "\n";
        s += "After activation is successfully completed backup a copy of license key file \'";
        s += "license.key";
        s += "\' which will be created in directory \'";
        s += "/mnt/sdcard/Android/data/co.ralbenex.mp";
        s += "\'. \nThe contents of license key will also be sent to you in PayPal\'s payment confirmation e-mail.\n";
        s += "\n";
        s += "By activating you AUTOMATICALLY agree with Neutron Music Player EULA ('/mnt/sdcard/Android/data/co.ralbenex.mp/doc/EULA.txt').\n";
        s += "Payment for activation IS NOT REFUNDABLE.\n";
        s += "\n";
        s += "Make sure your primary account IS CORRECT.\n";
        s += "\n";
        // Reads the account from NeutronMP.license. onClick puts the same value into the payment
        // texts.
        s += "Account [ " + NeutronMP.license.getAccount() + " ].\n";
        s += "\n";
        s += " Proceed with activation:\n";
        infoText.setText(s);
        buttonContainer.addView(infoText);
        infoText.setVisibility(View.GONE);
		
		content.addView(buttonContainer);
        
        titleView = new TextView(this);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        titleView.setPadding(0, 5, 0, 5);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setTextSize(30);
        titleView.setVisibility(View.GONE);
        content.addView(titleView);

        messageView = new TextView(this);
        messageView.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        messageView.setPadding(0, 5, 0, 5);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setTextSize(20);
        messageView.setVisibility(View.VISIBLE);
        // Apart from Exit, the only view visible at first. showPayPalButton hides it and
        // showFailure rewrites it.
        messageView.setText("Please wait, initializing...");
        content.addView(messageView);
        
        detailView = new TextView(this);
        detailView.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        detailView.setPadding(0, 5, 0, 5);
        detailView.setGravity(Gravity.CENTER_HORIZONTAL);
        detailView.setTextSize(12);
        detailView.setVisibility(View.GONE);
        content.addView(detailView);

        final LinearLayout exitContainer = new LinearLayout(this);
        exitContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        exitContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        exitContainer.setOrientation(LinearLayout.VERTICAL);
        exitContainer.setPadding(0, 15, 0, 5);
        
        exitButton = new Button(this);
        // Fixed width of 200 pixels.
        exitButton.setLayoutParams(new FrameLayout.LayoutParams(200,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        exitButton.setOnClickListener(this);
        exitButton.setText("Exit");
        exitContainer.addView(exitButton);
        
        content.addView(exitContainer);
        scrollView.addView(content);
        
        setContentView(scrollView);
	}    
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the checkout started in onClick with request code 1. The resultCode
        // parameter shadows the static field, and the texts shown come from the static fields that
        // PaymentCallback filled in.
        if (requestCode == 1) {
            payButton.b();
            titleView.setText(resultTitle);
            titleView.setVisibility(View.VISIBLE);
            messageView.setText(resultMessage);
            messageView.setVisibility(View.VISIBLE);
            detailView.setText(resultDetails);
            detailView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onClick(View v) {
        // Builds the checkout around the fixed figure 1.99. The same figure goes into payment once
        // and into the item twice, while both invoice amounts are 0.00.
        if (v == payButton) {
            d payment = new d();
            payment.a("USD");
            payment.b("sales@shop.example");
            payment.a(new BigDecimal("1.99"));
            payment.l();
            
            a_2 invoice = new a_2();
            invoice.a(new BigDecimal("0.00"));
            invoice.b(new BigDecimal("0.00"));
            
            g item = new g();
            item.a("Neutron Music Player Activation");
            item.b("NMP-A0PD");
            item.a(new BigDecimal("1.99"));
            item.b(new BigDecimal("1.99"));
            item.f();

            invoice.c().add(item);
            payment.e("Neutron Music Player");
            
            // The note joins the device id and account from NeutronMP.license, as "Neutron Music
            // Player Activation: DeviceID[...], Account[...]."
            String msg = new String();
            msg += "Neutron Music Player Activation: ";
            msg += "DeviceID[" + NeutronMP.license.getDeviceId() + "], ";
            msg += "Account[" + NeutronMP.license.getAccount() + "].";
            payment.c(msg);
            
            // The device id is also passed on its own, separately from the note.
            payment.d(NeutronMP.license.getDeviceId());

            msg = new String();
            msg += "You have successfully activated Neutron Music Player. Please backup a copy of license key file '";
            msg += "license.key";
            msg += "' which is located in directory '";
            msg += "/mnt/sdcard/Android/data/co.ralbenex.mp";
            msg += "'.";
            msg += " Your license key contents [";
            // Embeds the key returned by getLicenseKey("") in the confirmation text passed through
            // payment.f, alongside the same device id and account.
            msg += NeutronMP.license.getLicenseKey("");
            msg += "]. Generated for pair: ";
            msg += "DeviceID[" + NeutronMP.license.getDeviceId() + "], ";
            msg += "Account[" + NeutronMP.license.getAccount() + "]. ";
            payment.f(msg);
            
            // The callback is created fresh here and holds no reference to this activity. The
            // request code 1 must match the check in onActivityResult.
            Intent checkoutIntent = t.a().a(payment, this, new PaymentCallback());
            startActivityForResult(checkoutIntent, 1);
        } else if (v == exitButton) {
        	// Reports RESULT_OK only when onPaymentSucceeded has set resultCode to 1. A cancel, or
        	// no payment at all, returns RESULT_CANCELED.
        	if (resultCode == 1) {
            	setResult(RESULT_OK);
        	} else {
        		setResult(RESULT_CANCELED);
        	}
        	finish();
        }
    }

	/**
	 * Sets up the PayPal library off the UI thread, then asks the UI handler for the pay button,
	 * or for the failure text when the library could not start.
	 */
	static class StartupThread extends Thread {
		private final NeutronMPPayPP activity;

		StartupThread(NeutronMPPayPP activity) {
			super("PayPalStartup");
			this.activity = activity;
		}

		@Override
		public void run() {
			// Any Throwable from setup, including errors, counts as a failed start, so the screen
			// still leaves its waiting state through showFailure.
			boolean started;
			try {
				initLibrary(activity);
				// Success is judged only by t.a() being non-null after initLibrary.
				started = t.a() != null;
			} catch (Throwable e) {
				e.printStackTrace();
				started = false;
			}
			// Sends only the message id. The view changes happen in UiHandler.handleMessage on the
			// main thread.
			activity.handler.sendEmptyMessage(started ? UiHandler.MSG_SHOW_BUTTON : UiHandler.MSG_SHOW_FAILURE);
		}
	}

	/**
	 * Runs the startup result on the UI thread. It holds the screen weakly and skips a screen
	 * that is gone or finishing.
	 */
	static class UiHandler extends Handler {
		static final int MSG_SHOW_BUTTON = 1;
		static final int MSG_SHOW_FAILURE = 2;

		private final java.lang.ref.WeakReference<NeutronMPPayPP> activityRef;

		UiHandler(NeutronMPPayPP activity) {
			super(android.os.Looper.getMainLooper());
			activityRef = new java.lang.ref.WeakReference<NeutronMPPayPP>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			NeutronMPPayPP activity = activityRef.get();
			// A screen that has been collected or is finishing ignores the result, so no view of a
			// closed screen is touched.
			if (activity == null || activity.isFinishing()) return;
			// Any other message id does nothing.
			switch (msg.what) {
			case MSG_SHOW_BUTTON:
				activity.showPayPalButton();
				break;
			case MSG_SHOW_FAILURE:
				activity.showFailure();
				break;
			}
		}
	}

	/**
	 * The checkout's answer. It travels with the checkout, away from this screen, so it keeps the
	 * answer in the static result fields that onActivityResult shows and Exit reads.
	 */
	static class PaymentCallback implements t.ResultDelegate {
		private static final long serialVersionUID = 1L;

		@Override
		public void onPaymentSucceeded(String payKey, String paymentStatus) {
			// These writes happen outside this screen's lifecycle. onActivityResult reads them
			// after checkout returns.
			resultTitle = "SUCCESS";
			resultMessage = "Your payment was completed. Thank you for activating Neutron Music Player.";
			resultDetails = "Pay key [" + payKey + "], status [" + paymentStatus + "].";
			resultCode = 1;
		}

		@Override
		public void onPaymentCanceled(String paymentStatus) {
			resultTitle = "CANCELED";
			resultMessage = "The payment was not completed. Nothing was charged and the player is not activated.";
			resultDetails = "Status [" + paymentStatus + "].";
			// Resets resultCode so that an earlier success in the same process does not make Exit
			// report RESULT_OK.
			resultCode = 0;
		}
	}
}
