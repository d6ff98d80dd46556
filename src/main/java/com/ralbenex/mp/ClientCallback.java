/*
 * A one-method callback that is given the activity and the intent at call time and returns
 * nothing.
 */
package com.ralbenex.mp;

import android.app.Activity;
import android.content.Intent;

/**
 * The service's clientCallback: a task a client of the service left to run on the activity.
 * NeutronMPCore's REQUEST_TASK result hands it the activity and the result intent.
 */
public interface ClientCallback {
	void launchIntent(Activity activity, Intent intent);
}
