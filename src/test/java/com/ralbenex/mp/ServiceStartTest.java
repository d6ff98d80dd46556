package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

	@Before
	public void setUp() {
		ShadowNeutronMP.reset();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
	}

	@Test
	public void serviceStartsTheEngineWithTheAppFolders() {
		NeutronMPService service = Robolectric.buildService(NeutronMPService.class,
				new Intent("com.ralbenex.mp.ACTION_IDLE")).create().startCommand(0, 1).get();
		for (int i = 0; i < 20 && !service.isRunning(); i++) {
			ShadowLooper.idleMainLooper();
			shadowOf(service.handler.getLooper()).idle();
		}
		List<String> starts = ShadowNeutronMP.callsTo("APPStart");
		assertEquals(1, starts.size());
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertTrue(starts.get(0), starts.get(0).contains(root));
		assertTrue(service.isRunning());
	}
}
