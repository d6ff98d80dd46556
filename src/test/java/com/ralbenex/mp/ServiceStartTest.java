package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

	@Before
	public void setUp() {
		TestHost.prepare();
	}

	@Test
	public void serviceStartsTheEngineWithTheAppFolders() {
		NeutronMPService service = TestHost.startService(TestHost.IDLE).get();
		for (int i = 0; i < 20 && !service.isRunning(); i++)
			TestHost.idle(service, 1, 0, 0);
		List<String> starts = ShadowNeutronMP.callsTo("APPStart");
		assertEquals(1, starts.size());
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertTrue(starts.get(0), starts.get(0).contains(root));
		assertTrue(service.isRunning());
	}
}
