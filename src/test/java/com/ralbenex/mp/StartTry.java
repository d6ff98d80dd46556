package com.ralbenex.mp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in its host, as the README says: `mvn -B test -Dtest=StartTry`.
 * Robolectric launches the launcher activity from the manifest (behind the licence check: a plain
 * Application, robolectric.properties), the activity starts and binds its service, the service
 * starts the engine stand-in (stubs/engine). It prints what the screen shows and saves a
 * screenshot of the splash as target/start-splash.png. Not a test: surefire's default includes
 * leave it out. The host builds the window's decor already in create(), before the activity's
 * onStart asks for no title, so the screenshot has the title bar a device would not show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTry {
	private NeutronMPService service;

	private void idle(int rounds) {
		TestHost.idle(service, rounds, 50, 0);
	}

	private static void printViews(View v, String indent) {
		String line = indent + v.getClass().getSimpleName();
		if (v instanceof TextView)
			line += " \"" + ((TextView) v).getText() + "\"";
		if (v instanceof ProgressBar)
			line += " " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
		System.out.println(line + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printViews(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	@Test
	public void start() throws Exception {
		Application app = TestHost.prepare();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("== launcher intent: " + launch);
		ActivityController<NeutronMPCore> activity = Robolectric.buildActivity(NeutronMPCore.class, launch).setup();
		NeutronMPCore core = activity.get();
		// Robolectric binds only to a service it knows beforehand: created here, it is given the
		// start command the activity sends.
		ServiceController<NeutronMPService> sc = Robolectric.buildService(NeutronMPService.class).create();
		service = TestHost.bindable(sc.get());

		System.out.println("== the splash:");
		View decor = core.getWindow().getDecorView();
		printViews(core.findViewById(android.R.id.content), "  ");
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start-splash.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");

		final List<String> shown = new ArrayList<String>();
		TextView percent = (TextView) core.findViewById(R.id.layout_splash__progress_text);
		percent.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
			public void onTextChanged(CharSequence s, int a, int b, int c) { }
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});

		idle(6);
		Intent started = shadowOf(app).getNextStartedService();
		System.out.println("== the activity started: " + started);
		if (started != null)
			sc.withIntent(started).startCommand(0, 1);
		idle(10);
		System.out.println("== splash progress shown: 0% " + shown);
		System.out.println("== bound: " + core.bound + ", service ready: " + service.isReady());
		System.out.println("== engine: " + ShadowNeutronMP.callsTo("APPStart"));
		System.out.println("== the screen now:");
		printViews(core.findViewById(android.R.id.content), "  ");
		System.out.println("   engine surface: " + (core.surface != null ? core.surface.getGlView() : null)
				+ ", suspended " + (core.surface != null && core.surface.isRenderSuspended())
				+ ", shown to the service " + core.visible + ", engine told " + ShadowNeutronMP.callsTo("UIOnVisible"));
		Notification fg = shadowOf(service).getLastForegroundNotification();
		System.out.println("== foreground notification: " + describe(fg));
		NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("== notification: " + describe(n));

		activity.pause().stop().destroy();
		sc.destroy();
		idle(2);
		System.out.println("== closed; engine: " + ShadowNeutronMP.callsTo("APPStop"));
	}

	private static String describe(Notification n) {
		if (n == null)
			return "none";
		return "channel " + n.getChannelId() + ", title \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ "\", text \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"";
	}
}
