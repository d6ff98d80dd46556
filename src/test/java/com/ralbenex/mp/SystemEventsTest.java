/*
 * Drives a started NeutronMPService with system broadcasts, sensor events, audio-focus callbacks
 * and settings changes under Robolectric. It then checks what reached the engine, through the
 * calls ShadowNeutronMP records, and the state the service exposes. setUp adds a proximity sensor,
 * starts the service with IDLE and runs both loopers until the service reports running. Each check
 * clears the recorded calls, delivers one event and idles both queues before it asserts. idle(ms)
 * moves only the service thread's clock, and the unplug window, the storage delay and the volume
 * delay all depend on that clock.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Parcelable;
import android.provider.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

	private Application app;
	private ServiceController<NeutronMPService> controller;
	private NeutronMPService service;

	@Before
	public void setUp() {
		app = TestHost.prepare();
		// The sensor must exist before the service starts, or the service has no proximity sensor
		// to register a listener on later.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		controller = TestHost.startService(TestHost.IDLE);
		service = controller.get();
		// At most 20 rounds with no clock movement; if the service still is not running, the
		// assertion below fails the setup instead of letting the tests hang.
		for (int i = 0; i < 20 && !service.isRunning(); i++)
			idle(0);
		assertTrue(service.isRunning());
	}

	/** Runs the main and the service thread's queues, the clock moved on by ms. */
	private void idle(long ms) {
		// One round: the main queue runs without moving its clock, then the service thread's clock
		// moves by ms.
		TestHost.idle(service, 1, 0, ms);
		ShadowLooper.idleMainLooper();
	}

	private void send(Intent intent) {
		// Clearing first means callsTo afterwards shows only what this one broadcast caused.
		ShadowNeutronMP.calls.clear();
		app.sendBroadcast(intent);
		idle(0);
	}

	private static Intent plug(int state, int mic) {
		return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", mic);
	}

	private void playing() {
		// State 1 with track id 7 makes the service report playing, which the pause-on-drop checks
		// rely on.
		NeutronMP.onTrackStateUpdated(1, 7L, "Song", "Artist", "Album", "/x.mp3", 1000L, 9000L, 1, 0);
		idle(0);
		assertTrue(service.isPlaying());
	}

	private static UsbDevice usbAudio() {
		UsbEndpoint out = new UsbEndpoint(0x01, 1, 192, 1); // address bit 7 clear: OUT
		UsbInterface iface = new UsbInterface(1, 0, "out", 1, 2, 0); // audio class, streaming
		iface.setEndpoints(new Parcelable[] { out });
		UsbConfiguration conf = new UsbConfiguration(1, "c", 0, 50);
		conf.setInterfaces(new Parcelable[] { iface });
		// The constructor is reached by reflection, so the argument types and order must match the
		// UsbDevice constructor of the SDK the tests run on, or the call fails.
		return ReflectionHelpers.callConstructor(UsbDevice.class,
				ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 0x1234),
				ClassParameter.from(int.class, 0x5678), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(String.class, "Maker"), ClassParameter.from(String.class, "DAC"),
				ClassParameter.from(String.class, "1.0"),
				ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] { conf }),
				ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
					// The same serial for any calling package.
					@Override public String getSerial(String pkg) { return "1"; }
				}), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
	}

	@Test
	public void systemEventsReachTheEngineAndStopTheService() {
		playing();
		send(plug(1, 0));
		// Plugged without a microphone gives flags 1; with one, further down, 3, so the microphone
		// adds 2.
		assertEquals(1, service.headsetFlags);
		// Moves the service clock 2000 ms, past the 1500 ms after start, so this unplug clears the
		// flags instead of only pausing (compare the next test).
		idle(2000);
		send(plug(0, 0));
		assertTrue(ShadowNeutronMP.calls.toString(), ShadowNeutronMP.calls.contains("COREAction 41 1 0 0"));
		assertEquals(0, service.headsetFlags);
		send(plug(1, 1));
		assertEquals(3, service.headsetFlags);
		assertTrue(ShadowNeutronMP.calls.toString(), ShadowNeutronMP.calls.contains("COREAction 20 1 3 3"));

		// the engine turns the settings on: focus is asked for, the media button is registered
		ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		// Setting changes made as the engine would make them, which the service picks up on its
		// thread.
		ShadowNeutronMP.changeSetting("AudioFocus", "1");
		ShadowNeutronMP.changeSetting("MediaButton", "1");
		idle(0);
		ShadowAudioManager.AudioFocusRequest focus = audio.getLastAudioFocusRequest();
		assertNotNull(focus);
		assertNotNull(service.mediaButtonComponent);
		ShadowNeutronMP.calls.clear();
		// Loss and gain each give one command that differs only in its third argument, 0 then 1.
		focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		idle(0);
		focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle(0);
		assertEquals("[COREAction 21 2 0 0, COREAction 21 2 1 0]", ShadowNeutronMP.callsTo("COREAction").toString());
		ShadowNeutronMP.changeSetting("AudioFocus", "0");
		ShadowNeutronMP.changeSetting("MediaButton", "0");
		idle(0);
		// Turning AudioFocus off must abandon the request made above, and turning MediaButton off
		// clears the component.
		assertNotNull(audio.getLastAbandonedAudioFocusRequest());
		assertEquals(null, service.mediaButtonComponent);

		// the proximity sensor, covered
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowNeutronMP.changeSetting("ProximityCtrl", "1");
		idle(0);
		ShadowNeutronMP.calls.clear();
		// A value of 0 is the covered reading, delivered straight to the registered listeners.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[] { 0f }).build());
		assertEquals("[COREAction 25 1 1 0]", ShadowNeutronMP.callsTo("COREAction").toString());
		// Kept so the teardown check below can prove this exact listener was unregistered.
		SensorEventListener proximity = service.proximitySensor;

		// a USB DAC attached with direct USB output on
		ShadowNeutronMP.changeSetting("SfxDirectUSB", "1");
		idle(0);
		UsbDevice dac = usbAudio();
		// The device is made known to UsbManager with permission granted (true) before the attach
		// broadcast names it.
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dac, true);
		send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dac));
		// 305419896 is 0x12345678, the vendor id 0x1234 shifted left 16 bits ORed with the product
		// id 0x5678.
		assertEquals("[COREUsbDevice DAC 305419896 true]", ShadowNeutronMP.callsTo("COREUsbDevice").toString());

		send(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertTrue(service.powerConnected);
		// Shutdown makes the service stop itself; destroy then runs onDestroy, whose cleanup the
		// loop below checks.
		send(new Intent(Intent.ACTION_SHUTDOWN));
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		// every receiver, the sensor listener and the settings observer are gone
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			String name = w.getBroadcastReceiver().getClass().getName();
			// Any receiver whose class name starts with the service class, which covers its inner
			// and anonymous classes, or with unnamed.UsbDeviceMonitor must be unregistered.
			assertFalse(name, name.startsWith(NeutronMPService.class.getName()) || name.startsWith("unnamed.UsbDeviceMonitor"));
		}
		assertFalse(shadowOf(sensors).hasListener(proximity));
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
	}

	@Test
	public void unplugSoonAfterStartOnlyPausesAndRepeatedPlugAddsNothing() {
		playing();
		send(plug(1, 1));
		// Sent right after playing started, well inside 1500 ms, with no clock moved.
		send(plug(0, 0));
		// within 1500 ms of the start: the pause bit alone, the device bits stay
		assertEquals(3, service.headsetFlags);
		// Both commands show, because send clears the calls only before the broadcast.
		assertEquals("[COREAction 20 1 8 -1, COREAction 41 1 0 0]", ShadowNeutronMP.callsTo("COREAction").toString());
		// Plugging again with the same flags 3 sends no command.
		send(plug(1, 1));
		assertEquals("[]", ShadowNeutronMP.callsTo("COREAction").toString());
		idle(2000);
		// After 2000 ms the noisy broadcast clears the flags to 0; a second one, with the flags
		// already 0, sends nothing.
		send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertEquals(0, service.headsetFlags);
		send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertEquals("[]", ShadowNeutronMP.callsTo("COREAction").toString());
	}

	@Test
	public void bluetoothDropPausesAndStorageChangesReachTheEngineASecondLater() {
		playing();
		String profile = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";
		// State 2 sends no command; only state 0, next, pauses.
		send(new Intent(profile).putExtra("android.bluetooth.profile.extra.STATE", 2));
		assertEquals("[]", ShadowNeutronMP.callsTo("COREAction").toString());
		send(new Intent(profile).putExtra("android.bluetooth.profile.extra.STATE", 0));
		assertEquals("[COREAction 41 1 0 0]", ShadowNeutronMP.callsTo("COREAction").toString());
		// the old sink API: 4 (playing) still means connected, 0 is the drop
		String sink = "android.bluetooth.a2dp.action.SINK_STATE_CHANGED", state = "android.bluetooth.a2dp.extra.SINK_STATE";
		send(new Intent(sink).putExtra(state, 2));
		send(new Intent(sink).putExtra(state, 4));
		assertEquals("[]", ShadowNeutronMP.callsTo("COREAction").toString());
		send(new Intent(sink).putExtra(state, 0));
		assertEquals("[COREAction 41 1 0 0]", ShadowNeutronMP.callsTo("COREAction").toString());

		// each storage broadcast is answered on its own, one second later
		send(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, android.net.Uri.parse("file:///storage/sdcard1")));
		// Sent without send, so the unmount's pending work is neither cleared nor run before this
		// broadcast is queued too.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.parse("file:///storage/sdcard1")));
		// At 900 ms neither delayed answer has arrived.
		idle(900);
		assertEquals("[]", ShadowNeutronMP.callsTo("COREAction").toString());
		idle(100);
		// At 1000 ms both arrive as two separate identical commands, one per broadcast, not
		// merged.
		assertEquals("[COREAction 25 1 11 1, COREAction 25 1 11 1]", ShadowNeutronMP.callsTo("COREAction").toString());
	}

	@Test
	public void networkStateRules() {
		// Needs no playing track: mobile gives 0 in the command's third argument, Wi-Fi gives 1.
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE));
		assertEquals("[COREAction 35 1 0 0]", ShadowNeutronMP.callsTo("COREAction").toString());
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
		assertEquals("[COREAction 35 1 1 0]", ShadowNeutronMP.callsTo("COREAction").toString());
		send(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
		// AP state 13 leaves the last value 1 in place; 11, next, brings it back to 0.
		assertEquals("[COREAction 35 1 1 0]", ShadowNeutronMP.callsTo("COREAction").toString());
		send(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
		assertEquals("[COREAction 35 1 0 0]", ShadowNeutronMP.callsTo("COREAction").toString());
	}

	@Test
	public void ringerModeIsKeptAndACallWhilePlayingPauses() {
		playing();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(2, service.soundMode); // normal at start
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		// soundMode follows the ringer mode (RINGER_MODE_SILENT is 0), and a ringer change alone
		// sends no command.
		assertEquals(0, service.soundMode);
		assertEquals("[]", ShadowNeutronMP.callsTo("COREAction").toString());
		// The audio mode is set to in-call before the phone-state broadcast, so the service sees a
		// call while playing and pauses.
		am.setMode(AudioManager.MODE_IN_CALL);
		send(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "OFFHOOK"));
		assertEquals("[COREAction 41 1 0 0]", ShadowNeutronMP.callsTo("COREAction").toString());
	}

	/** Another app sets the music volume; the system reports it as a settings change. */
	private void volumeSetTo(int level) {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
		// The notify on this settings URI is what reaches the service's content observer; setting
		// the volume alone does not.
		app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
		idle(0);
	}

	@Test
	public void outsideVolumeChangesReachTheEngine250msLaterAndTheOwnWriteDoesNotEcho() {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// With a maximum of 15, the expected gains are level / 15: 3 gives 0.2 and 12 gives 0.8.
		assertEquals(15, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// with audio focus on and no remote volume, the engine's own gain still goes to the stream
		ShadowNeutronMP.changeSetting("AudioFocus", "1");
		volumeSetTo(3);
		idle(200);
		// At 200 ms the delayed volume read has not run yet; at 250 ms it has.
		assertEquals(0f, NeutronMP.onGetGlobalAudioGain(), 0f);
		idle(50);
		assertEquals(0.2f, NeutronMP.onGetGlobalAudioGain(), 0.0001f);
		volumeSetTo(12);
		idle(250);
		assertEquals(0.8f, NeutronMP.onGetGlobalAudioGain(), 0.0001f);
		NeutronMP.onSetGlobalAudioGain(0.5f);
		idle(0);
		// A gain of 0.5 times 15 is 7.5, which lands on the stream as 7.
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeSetTo(7);
		idle(250);
		// Stays 0.5: the stream's report of the service's own write of 7 would otherwise give 7 /
		// 15, about 0.4667.
		assertEquals(0.5f, NeutronMP.onGetGlobalAudioGain(), 0.0001f);
	}

	@Test
	public void orientationChangeRefreshesTheSessionNotTheEngine() {
		android.content.res.Configuration c = new android.content.res.Configuration(service.getResources().getConfiguration());
		// Flips 2 to 1 and anything else to 2, so the configuration always differs from the
		// service's stored orientation.
		c.orientation = service.orientation == 2 ? 1 : 2;
		ShadowNeutronMP.calls.clear();
		service.onConfigurationChanged(c);
		idle(0);
		assertEquals(c.orientation, service.orientation);
		// 51 is the service's media-session refresh message, no engine command
		assertEquals("[]", ShadowNeutronMP.callsTo("COREAction").toString());
	}
}
