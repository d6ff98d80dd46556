/*
 * Drives a full program start and watches the asset extraction. A step loop runs main-looper tasks
 * one at a time, drains the service looper when the main queue is idle, and records each new
 * splash text. The tests then check the extracted files, the order of the progress marks and what
 * the engine's start call received. They also check whether existing files survive a restart, and
 * the error dialog that shows when storage is gone.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetInputStream;
import org.robolectric.shadows.ShadowLooper;

/** Asset extraction at engine start, reached through the service's AssetInstaller.create. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
	private Application app;
	private File root;
	private File home;

	@Before
	public void setUp() {
		app = TestHost.prepare();
		root = Environment.getExternalStorageDirectory();
		// The private app folder the media assets go into; the external storage root holds the
		// document folder.
		home = app.getDir("home", Context.MODE_PRIVATE);
	}

	/**
	 * Starts the program as Android does: the launcher activity starts and binds the service,
	 * which starts the engine. Returns every splash progress text shown, in order.
	 */
	private List<String> start() throws InterruptedException {
		// Cleared first so the loop below can tell when this start, not an earlier one, reached
		// the engine.
		ShadowNeutronMP.started = false;
		NeutronMPService service = TestHost.bindable(Robolectric.buildService(NeutronMPService.class).create().get());
		NeutronMPCore core = Robolectric.buildActivity(NeutronMPCore.class).setup().get();
		TextView text = core.findViewById(R.id.layout_splash__progress_text);
		List<String> shown = new ArrayList<String>();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0, end = 2000; i < end; i++) {
			// end is cut only once, from 2000 to 200 steps past the point where the start or an
			// error dialog is seen, so the splash gets time to show what was posted to it.
			if (end == 2000 && (ShadowNeutronMP.started || ShadowAlertDialog.getLatestAlertDialog() != null))
				end = i + 200; // let the splash show what the start posted to it
			// A zero next-task time means the main queue is empty; the service looper is then
			// drained and the thread sleeps 2 ms so background threads can post.
			if (main.getNextScheduledTaskTime().isZero()) {
				// Nothing queued: let the service's threads work (the extraction posts from there).
				if (service.handler != null) shadowOf(service.handler.getLooper()).idle();
				Thread.sleep(2);
			} else {
				main.runOneTask(); // one at a time, so each splash step can be seen
			}
			String now = text.getText().toString();
			// Only changes are recorded, so repeated frames with the same text collapse into one
			// entry.
			if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(now)) shown.add(now);
		}
		return shown;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static void write(File f, String s) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(s.getBytes("UTF-8"));
		out.close();
	}

	/** An asset stream that, as a compressed asset's may, tells of no bytes before they are read. */
	@Implements(className = "android.content.res.AssetManager$AssetInputStream")
	public static class CompressedAssetStream extends ShadowArscAssetInputStream {
		/**
		 * Reporting 0 available bytes means a copy that trusted available() would write short
		 * files; the byte comparison in the test catches that.
		 */
		@Implementation
		protected int available() {
			return 0;
		}
	}

	@Test
	@Config(shadows = CompressedAssetStream.class)
	public void engineStartExtractsAssetsWithSplashProgress() throws Exception {
		List<String> shown = start();
		assertTrue(ShadowNeutronMP.started);
		File eula = new File(root, "Android/data/com.ralbenex.mp/doc/EULA.txt");
		assertTrue(eula.isFile() && eula.length() > 0);
		File media = new File(home, "media");
		assertTrue(new File(media, "button_play_on.png").length() > 0);
		assertTrue(new File(media, "icon_gear.png").length() > 0);
		assertTrue(new File(media, "font/DejaVuSansCondensed-Bold.ttf").length() > 0);
		assertTrue(new File(media, "font/freefont-20100919/FreeSans.ttf").length() > 0);
		assertTrue(new File(media, "font/freefont-20100919/README").length() > 0);
		// Each copy is whole: the bundled asset and the extracted file are the same bytes.
		byte[] asset = readAsset("FreeSansBold.ttf");
		// Compared byte for byte with the bundled asset, so a truncated copy fails even when it is
		// non-empty.
		assertTrue(java.util.Arrays.equals(asset,
				Files.readAllBytes(new File(media, "font/freefont-20100919/FreeSansBold.ttf").toPath())));
		// The splash moves through the marks the extraction sets, in order.
		int last = -1;
		// Each mark must appear after the previous one. A missing mark gives index -1, which is
		// not greater than the starting -1, so it fails too.
		for (String mark : new String[] {"10%", "20%", "30%", "50%", "70%"}) {
			int at = shown.indexOf(mark);
			assertTrue(mark + " in " + shown, at > last);
			last = at;
		}
		// The engine got the folders the assets went to.
		String startCall = ShadowNeutronMP.callsTo("APPStart").get(0);
		assertTrue(startCall, startCall.contains(home.getAbsolutePath()));
		assertTrue(startCall, startCall.contains(new File(root, "Android/data/com.ralbenex.mp").getAbsolutePath()));
	}

	private byte[] readAsset(String name) throws Exception {
		java.io.InputStream in = app.getAssets().open(name);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Stops when read returns 0 or -1.
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** A later start keeps files already there; when the engine says the assets need an update, it rewrites them. */
	@Test
	public void secondStartKeepsFilesUnlessEngineAsksForUpdate() throws Exception {
		start();
		File eula = new File(root, "Android/data/com.ralbenex.mp/doc/EULA.txt");
		File font = new File(home, "media/font/DigitalReadoutUpright.ttf");
		// Both files get a marker text so that a rewrite on the next start would show.
		write(eula, "edited");
		write(font, "edited");
		start();
		assertTrue(ShadowNeutronMP.started);
		assertEquals("edited", read(eula));
		assertEquals("edited", read(font));
		// The engine stand-in asks for an update when the home folder holds nothing yet.
		deleteTree(new File(home, "media"));
		start();
		assertTrue(ShadowNeutronMP.started);
		assertFalse("edited".equals(read(eula)));
		// A rewritten font is longer than the six-byte marker.
		assertTrue(font.length() > "edited".length());
	}

	private static void deleteTree(File f) {
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids) deleteTree(k);
		f.delete();
	}

	@Test
	public void startFailsWithItsErrorWhenTheStorageRootIsMissing() throws Exception {
		// With the storage root gone, the start never reaches the engine and shows the error
		// dialog instead.
		deleteTree(root);
		start();
		assertTrue(ShadowNeutronMP.callsTo("APPStart").isEmpty());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Neutron failed to locate assets"));
	}
}
