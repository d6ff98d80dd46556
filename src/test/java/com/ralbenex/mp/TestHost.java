/*
 * Shared Robolectric setup for the service and widget tests: a fresh ShadowNeutronMP and writable
 * external storage. It also starts the service with a given action, registers it for bindService
 * and runs the main and service loopers in rounds. Tests call prepare first, then startService,
 * then idle after each event they cause.
 */
package com.ralbenex.mp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The host setup the tests share: storage the program may write, the service started and run. */
final class TestHost {
	/**
	 * Start actions the tests pass to startService; FOREGROUND also reports an activity
	 * connection.
	 */
	static final String IDLE = "com.ralbenex.mp.ACTION_IDLE";
	static final String FOREGROUND = "com.ralbenex.mp.ACTION_FOREGROUND";

	private TestHost() {
	}

	/** Engine stand-in reset, WRITE_EXTERNAL_STORAGE granted, external storage mounted and there. */
	static Application prepare() {
		// Reset first, so calls and settings from an earlier test cannot leak into this one.
		ShadowNeutronMP.reset();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		return app;
	}

	/**
	 * The service created and started with the action (null: no intent); after FOREGROUND, which
	 * the activity sends, the activity's connection is reported to it as NeutronMPCore does.
	 */
	static ServiceController<NeutronMPService> startService(String action) {
		ServiceController<NeutronMPService> c = Robolectric.buildService(NeutronMPService.class,
				action == null ? null : new Intent(action)).create().startCommand(0, 1);
		if (FOREGROUND.equals(action))
			c.get().onCoreConnected(false, false, null);
		return c;
	}

	/** Lets bindService reach the service: Robolectric binds only to a service it was given beforehand. */
	static NeutronMPService bindable(NeutronMPService service) {
		Application app = RuntimeEnvironment.getApplication();
		// Must run before the code under test calls bindService, or the bind does not reach this
		// service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, NeutronMPService.class), service.onBind(null));
		return service;
	}

	/**
	 * Rounds of: the main queue run (with the clock moved on by mainMs), then the service thread's
	 * queue (the clock moved on by serviceMs), skipped while the service has no thread.
	 */
	static void idle(NeutronMPService service, int rounds, long mainMs, long serviceMs) {
		for (int i = 0; i < rounds; i++) {
			// A zero runs only what is due now, without moving that clock.
			if (mainMs == 0)
				ShadowLooper.idleMainLooper();
			else
				ShadowLooper.idleMainLooper(mainMs, TimeUnit.MILLISECONDS);
			// The service thread exists only once the service has created its handler, so earlier
			// rounds run the main queue alone.
			if (service == null || service.handler == null)
				continue;
			if (serviceMs == 0)
				shadowOf(service.handler.getLooper()).idle();
			else
				shadowOf(service.handler.getLooper()).idleFor(Duration.ofMillis(serviceMs));
		}
	}
}
