package com.ralbenex.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.Rating;
import android.media.RemoteControlClient;
import android.media.RemoteControlClient.MetadataEditor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;

import unnamed.MediaCallback;

public class NeutronMPService extends Service {
	public ServiceHandler handler;

	public long startTime = 0;

	public Object lock = null;
	public IBinder binder = null;

	public boolean initialized = false;
	public boolean active = true;
	public boolean inCall = false;

	public boolean isBound = false;

	public int state = 0;

	public int lastState = 0;

	public long volumeTime = 0;

	public int headsetState = 0;

	public int flags = 0;

	public UriQueue artworkQueue;
	public String lastAction;

	public String artist = null;
	public String albumArtist = null;
	public String album = null;
	public String sourceId = null;
	public int errorCode = 0; //star rating

	public long duration = 0, position = 0;

	public boolean pendingResume = false;

	public int audioFocus = -1;

	public boolean shuffle = false;
	public boolean repeatOn = false;

	public String mediaIdentifier = null;
	public String mediaPath = null;

	public ExternalStorageBroadcastHandler storageReceiver = null;
	public AudioModeWatcher audioModeWatcher = null;
	public NeutronMPMediaButtonHandler mediaButtonHandler = null;

	public RemoteControlController appListener = null;

	public PowerBroadcastHandler powerReceiver = null;

	public int mediaState = 0;
	public int loopMode = 0;

	public static Method startForegroundMethod;

	public class ExternalStorageBroadcastHandler extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			NeutronMPService.this.onExternalStorageChanged();
		}

	}

	public class HeadsetBroadcastsHandler extends BroadcastReceiver {

		// state bits: 1 = headset, 2 = microphone, 8 = pause without unplugged device
		public void handleHeadsetIntent(Intent intent) {
			boolean headset = false;
			boolean microphone = false;
			boolean disconnect = false;
			int newState = 0;
			String action = intent.getAction();

			if (action.equals("android.intent.action.HEADSET_PLUG") || action.equals("android.intent.action.BALANCE_OUT_PLUG")) {
				headset = intent.getIntExtra("state", 0) == 1;
				microphone = intent.getIntExtra("microphone", 0) == 1;

				// A HEADSET_PLUG or BALANCE_OUT_PLUG with state other than 1 counts as an unplug,
				// whatever the microphone extra says.
				disconnect = !headset;
			} else if (action.equals("android.media.AUDIO_BECOMING_NOISY")) {
				// AUDIO_BECOMING_NOISY carries no device extras, so it is always treated as an
				// unplug.
				disconnect = true;
			} else {
				return;
			}

			if (disconnect) {
				// The 1500 ms window is measured from startTime. Within it, or while
				// isRecentlyStarted holds, an unplug only pauses and does not clear device bits,
				// unless playback is idle.
				boolean doPause = NeutronMPService.isRecentlyStarted(NeutronMPService.this)
						|| (NeutronMP.currentTime() - NeutronMPService.this.startTime <= 1500);

				if (doPause && !NeutronMPService.this.isPlaybackIdle()) {
					// Bit 8 stands alone. Once it is set, the flag bits for headset and microphone
					// are left as they are.
					newState = 8;
				} else {
					// Outside the window, only the bits already recorded in the headset flags are
					// reported as removed. If none are set, newState stays 0 and the unplug is
					// ignored. A repeated unplug broadcast is therefore a no-op.
					if ((NeutronMPService.getHeadsetFlags(NeutronMPService.this) & 1) != 0) {
						newState |= 1;
					}

					if ((NeutronMPService.getHeadsetFlags(NeutronMPService.this) & 2) != 0) {
						newState |= 2;
					}
				}

				if (newState != 0) {
					// Clearing the bits before posting keeps the flags consistent for the next
					// broadcast. For example, flags 3 with newState 3 leaves 0.
					NeutronMPService.maskHeadsetFlags(NeutronMPService.this, ~newState);
					NeutronMPService.postEvent(NeutronMPService.this, 20, 1, newState, -1);

					// The command is skipped when already paused, so a pause is never sent twice.
					if (!NeutronMPService.isPaused(NeutronMPService.this)) {
						NeutronMPService.sendCommand(NeutronMPService.this, 41);
					}
				}
			} else {
				// Devices already recorded in the flags are dropped, so a repeated plug broadcast
				// adds nothing. For example, flags 1 with a plug of headset and microphone gives
				// newState 2.
				if ((NeutronMPService.getHeadsetFlags(NeutronMPService.this) & 1) != 0) {
					headset = false;
				}

				if ((NeutronMPService.getHeadsetFlags(NeutronMPService.this) & 2) != 0) {
					microphone = false;
				}

				if (headset) {
					newState |= 1;
				}

				if (microphone) {
					newState |= 2;
				}

				if (newState == 0) {
					return;
				}

				NeutronMPService.addHeadsetFlags(NeutronMPService.this, newState);

				// The last argument is 3 instead of 1 only when shouldResumeOnPlug allows it.
				NeutronMPService.postEvent(NeutronMPService.this, 20, 1, newState, NeutronMPService.this.shouldResumeOnPlug() ? 3 : 1);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if ((intent == null) || (intent.getAction() == null)) {
				return;
			}

			NeutronMPService.this.onHeadsetBroadcast(intent);
		}

	}

	public class A2DPHeadsetBroadcastsHandler extends BroadcastReceiver {

		public void handleA2dpIntent(Intent intent) {
			String action = intent.getAction();
			int newState, prevState;
			newState = 0;
			prevState = -1;

			String logMessage = "A2DPHeadsetBroadcastsHandler: " + action;

			// Each of the three actions stores its state under a different extra name. Any other
			// action leaves newState at 0, which is still passed on.
			if (action.equals("android.bluetooth.a2dp.action.SINK_STATE_CHANGED")) {
				newState = intent.getIntExtra("android.bluetooth.a2dp.extra.SINK_STATE", -1);
				prevState = intent.getIntExtra("android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE", -1);
			} else if (action.equals("android.bluetooth.a2dp.intent.action.SINK_STATE_CHANGED")) {
				newState = intent.getIntExtra("android.bluetooth.a2dp.intent.SINK_STATE", -1);
				prevState = intent.getIntExtra("android.bluetooth.a2dp.intent.SINK_PREVIOUS_STATE", -1);
			} else if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
				newState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
				prevState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", -1);
			}

			NeutronMPService.onA2dpStateChanged(NeutronMPService.this, newState);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if ((intent == null) || (intent.getAction() == null)) {
				return;
			}

			NeutronMPService.this.onA2dpBroadcast(intent);
		}
	}

	public class AudioModeWatcher {
		public int mode = -1;

		public AudioModeWatcher(Context context) {
			// The forced refresh reports the starting mode even though mode begins at -1.
			this.refresh(context, true);
		}

		public void refresh(Context context, boolean force) {
			int newMode = NeutronMP.getAudioMode(context);

			if (!force && (newMode == this.mode)) {
				return;
			}

			// The mode is stored even when no case below matches. A later return to a listed mode
			// is then seen as a change and reported.
			this.mode = newMode;

			switch (newMode) {
				case AudioManager.MODE_NORMAL:
					NeutronMPService.onAudioModeChanged(NeutronMPService.this, 0);
					break;
				case AudioManager.MODE_RINGTONE:
					NeutronMPService.onAudioModeChanged(NeutronMPService.this, 1);
					break;
				case AudioManager.MODE_IN_CALL:
					NeutronMPService.onAudioModeChanged(NeutronMPService.this, 2);
					break;
			}
		}

	}

	public class MediaServiceBroadcastHandler extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			String command = intent.getStringExtra("command");

			if (action == null) {
				action = "";
			}

			if (action.equalsIgnoreCase("com.android.music.settingchanged")) {
				// Intents carrying neutron=true return here, before the abort below, so they
				// continue to other receivers.
				if (intent.getBooleanExtra("neutron", false)) {
					return;
				}

				boolean useShuffle = false;
				boolean useRepeat = false;
				boolean prevShuffle = NeutronMPService.this.shuffle;
				boolean prevRepeat = NeutronMPService.this.repeatOn;

				useShuffle = intent.getIntExtra("shuffle", 0) != 0;
				useRepeat = intent.getIntExtra("repeat", 0) != 0;

				// Setters run only on a real change. This avoids re-applying the current shuffle
				// or repeat value.
				if (useShuffle != prevShuffle) {
					NeutronMPService.setShuffle(NeutronMPService.this, useShuffle);
				}

				if (useRepeat != prevRepeat) {
					NeutronMPService.setRepeat(NeutronMPService.this, useRepeat);
				}
			}

			// Every ordered broadcast reaching this receiver is aborted, whatever its action, so
			// lower-priority receivers never get it.
			if (this.isOrderedBroadcast()) {
				this.abortBroadcast();
			}
		}
	}

	public class ConnectivityBroadcastHandler extends BroadcastReceiver {

		public boolean isVpnActive() {
			try {
				for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					if (!intf.isUp()) {
						continue;
					}
					String name = intf.getName();
					// An interface counts as a VPN when it is up and its name contains tun, ppp or
					// pptp. Any exception while listing interfaces yields false.
					if (name.contains("tun") || name.contains("ppp") || name.contains("pptp")) {
						return true;
					}
				}
			} catch (Throwable th) {
				th.printStackTrace();
				return false;
			}

			return false;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			if (action == null) {
				return;
			}

			boolean status = true;
			boolean state = false;

			String logMessage = "ConnectivityBroadcastHandler: " + action;

			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

				// The type extra is preferred. NetworkInfo is the fallback when that extra is
				// missing.
				int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);

				if (type == -1) {
					if (info != null) {
						type = info.getType();
					}
				}

				// mobile networks count only while a VPN interface is up
				if ((type == ConnectivityManager.TYPE_MOBILE) ||
					(type == ConnectivityManager.TYPE_MOBILE_MMS) ||
					(type == ConnectivityManager.TYPE_MOBILE_SUPL) ||
					(type == ConnectivityManager.TYPE_MOBILE_DUN) ||
					(type == ConnectivityManager.TYPE_MOBILE_HIPRI)) {
					status = false;
				}

				// A mobile network is allowed only while a VPN interface is up. Every other type
				// keeps status true.
				if (!status) {
					status = this.isVpnActive();
				}

				if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
					state = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				} else {
					// With neither the no-connectivity extra nor NetworkInfo, the network is
					// assumed connected.
					if (info != null) {
						state = info.isConnected();
					} else {
						state = true;
					}
				}

				// A disallowed network forces the result to 0 even when connected.
				if (!status) {
					state = false;
				}

				// status is reset, so for connectivity changes only state decides the result.
				status = false;

				String stateMessage = "CONNECTIVITY: state = " + state;
			} else {
				if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
					int state2 = intent.getIntExtra("wifi_state", 0);

					// Only the last decimal digit is checked, so 3 and 13 both give 3 and status
					// true.
					int state1 = state2 % 10;

					if (state1 == 3) {
						status = true;
					} else {
						status = false;
					}

					String stateMessage = "WIFI_AP_STATE_CHANGED: state = " + status;
				} else {
					return;
				}
			}

			// Either flag being true yields 1; otherwise 0.
			int newState = (state || status) ? 1 : 0;

			NeutronMPService.this.dispatchEvent(35, newState);
		}

	}

	@SuppressLint("InlinedApi")
	public class AudioFocusController {
		public int focusState;

		@TargetApi(Build.VERSION_CODES.FROYO)
		public class AudioFocusLegacy implements AudioManager.OnAudioFocusChangeListener {

			public void abandonFocus(NeutronMPService service) {
				AudioManager manager = (AudioManager) service.getSystemService(AUDIO_SERVICE);

				if (manager == null) {
					return;
				}

				manager.abandonAudioFocus(this);
			}

			public int requestAudioFocus(NeutronMPService service) {
				AudioManager manager = (AudioManager) service.getSystemService(AUDIO_SERVICE);

				if (manager == null) {
					return 0;
				}

				return manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			}

			@Override
			public void onAudioFocusChange(int focusChange) {
				NeutronMPService.this.postAudioFocusChange(focusChange);
			}

			public boolean isSupported(NeutronMPService service) {
				return true;
			}

		}

		@TargetApi(Build.VERSION_CODES.O)
		public class AudioFocusApi26 implements AudioManager.OnAudioFocusChangeListener {

			@Override
			public void onAudioFocusChange(int focusChange) {
				NeutronMPService.this.postAudioFocusChange(focusChange);
			}

			public AudioAttributes attributes = null;
			public AudioFocusRequest request = null;

			public void abandonFocus(NeutronMPService service) {
				AudioManager manager = (AudioManager) service.getSystemService(AUDIO_SERVICE);

				if (manager == null) {
					return;
				}

				manager.abandonAudioFocusRequest(this.request);
			}

			public boolean buildRequest(NeutronMPService service) {
				this.attributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();

				// The focus listener runs on service.handler, so focus changes arrive on that
				// handler's thread.
				this.request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
						.setAudioAttributes(this.attributes)
						.setAcceptsDelayedFocusGain(false)
						.setWillPauseWhenDucked(false)
						.setOnAudioFocusChangeListener(this, service.handler)
						.build();

				return (this.attributes != null) && (this.request != null);
			}

			public int requestAudioFocus(NeutronMPService service) {
				AudioManager manager = (AudioManager) service.getSystemService(AUDIO_SERVICE);

				if (manager == null) {
					return 0;
				}

				return manager.requestAudioFocus(this.request);
			}

		}

		public AudioFocusApi26 api26;
		public AudioFocusLegacy legacy;

		public AudioFocusController() {
			if (NeutronMP.isOreoOrLater()) {
				this.api26 = new AudioFocusApi26();
			} else if (NeutronMP.isFroyoOrLater()) {
				this.legacy = new AudioFocusLegacy();
			}

			// -1 matches no focus constant, so the first requestFocus always asks the system.
			this.focusState = -1;
		}

		public static void dispatchFocusChange(AudioFocusController controller, int focusChange) {
			controller.handleFocusChange(focusChange);
		}

		public boolean acquireFocus(NeutronMPService service) {
			if (NeutronMP.isOreoOrLater() && (this.api26 != null)) {
				// On Oreo and later this must run before requestFocus, because requestAudioFocus
				// passes this.request as built here.
				return this.api26.buildRequest(service);
			}

			if (NeutronMP.isFroyoOrLater() && (this.legacy != null)) {
				return this.legacy.isSupported(service);
			}

			return false;
		}

		public void release2(NeutronMPService service) {
			if (NeutronMP.isOreoOrLater() && (this.api26 != null)) {
				this.api26.abandonFocus(service);
			} else if (NeutronMP.isFroyoOrLater()) {
				if (this.legacy != null) {
					this.legacy.abandonFocus(service);
				}
			}

			// Resetting to -1 lets the next requestFocus ask again instead of returning early.
			this.focusState = -1;
		}

		public void requestFocus(NeutronMPService service) {
			// While focus is held, repeated requests do nothing.
			if (this.focusState == AudioManager.AUDIOFOCUS_GAIN) {
				return;
			}

			int res = AudioManager.AUDIOFOCUS_NONE;

			if (NeutronMP.isOreoOrLater() && (this.api26 != null)) {
				res = this.api26.requestAudioFocus(service);
			} else if (NeutronMP.isFroyoOrLater()) {
				if (this.legacy != null) {
					res = this.legacy.requestAudioFocus(service);
				} else {
					return;
				}
			} else {
				return;
			}

			// The result of the request is fed straight into handleFocusChange. A refused request
			// is handled as a full loss.
			this.handleFocusChange(res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? AudioManager.AUDIOFOCUS_GAIN : AudioManager.AUDIOFOCUS_LOSS);
		}

		public final void handleFocusChange(int focusChange) {
			String message = "onAudioFocusChanged(" + focusChange + ")";

			// Values not listed here change nothing except focusState.
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					NeutronMPService.postEvent(NeutronMPService.this, 21, 2, 2, 0);
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					// Both permanent and transient loss clear the held flag. A duck only posts an
					// event.
					NeutronMPService.this.dispatchEventWithArgs(21, 2, 0, 0);
					NeutronMPService.this.setAudioFocusHeld(false);
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
					NeutronMPService.this.onAudioFocusGained();
					NeutronMPService.postEvent(NeutronMPService.this, 21, 2, 1, 0);
					break;
			}

			this.focusState = focusChange;
		}
	}

	public class EmptyListener implements MediaCallback {
	}

	public static class CommandIntent {
		public String action;
		public Intent intent;

		public CommandIntent(Intent intent, String action) {
			this.intent = intent;
			this.action = action;
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public class RemoteControlController {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		public class PlaybackPositionHandler {
			public PositionGetter getter;
			public PositionUpdater updater;

			public class PositionGetter implements RemoteControlClient.OnGetPlaybackPositionListener {

				@Override
				public long onGetPlaybackPosition() {
					return NeutronMPService.this.position;
				}

			}

			public class PositionUpdater implements RemoteControlClient.OnPlaybackPositionUpdateListener {

				@Override
				public void onPlaybackPositionUpdate(long newPositionMs) {
					NeutronMPService.this.dispatchEventWithValue(30, 0, newPositionMs);

					// The new position is pushed back to the client at once, keeping the current
					// play state and speed.
					PlaybackPositionHandler.this.updatePosition(newPositionMs);
				}

			}

			public PlaybackPositionHandler(RemoteControlClient client) {
				// The flag is added here, before the constructor calls setTransportControlFlags.
				// Building the handlers after that call would drop this flag.
				RemoteControlController.this.transportFlags |= RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;
				this.getter = new PositionGetter();
				if (this.getter != null) {
					client.setOnGetPlaybackPositionListener(this.getter);
				}
				this.updater = new PositionUpdater();
				if (this.updater != null) {
					client.setPlaybackPositionUpdateListener(this.updater);
				}
			}

			public void setPlaybackState(int state, long newPositionMs, float speed) {
				RemoteControlController.this.client.setPlaybackState(state, newPositionMs, speed);
			}

			public void updatePosition(long newPositionMs) {
				this.setPlaybackState(getPlaybackState(), newPositionMs, NeutronMPService.this.getPlaybackSpeed());
			}


		}
		@TargetApi(Build.VERSION_CODES.KITKAT)
		public class RatingHandler {
			public MetadataUpdater updater;

			public class MetadataUpdater implements RemoteControlClient.OnMetadataUpdateListener {

				@Override
				public void onMetadataUpdate(int key, Object newValue) {
					if (key != MediaMetadataEditor.RATING_KEY_BY_USER) {
						return;
					}

					try {
						Rating rating = (Rating) newValue;

						if (rating == null) {
							return;
						}

						int i = (int) rating.getStarRating();

						// The rating is clamped to 0..5. For example, 4.7 stars truncates to 4,
						// and 7 becomes 5.
						i = i > 5 ? 5 : (i < 0 ? 0 : i);

						NeutronMPService.this.dispatchEvent(32, i);
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}

			}

			public RatingHandler(RemoteControlClient client) {
				// This relies on the same ordering as the position flag: it must be added before
				// the flags are applied.
				RemoteControlController.this.transportFlags |= RemoteControlClient.FLAG_KEY_MEDIA_RATING;

				this.updater = new MetadataUpdater();
				if (this.updater != null) {
					client.setMetadataUpdateListener(this.updater);
				}
			}

			public void putRating(MetadataEditor editor, int newRating) {
				try {
					// Rating.newStarRating returns null for a value outside the 5-star range, and
					// then no rating is written.
					Rating rating = Rating.newStarRating(Rating.RATING_5_STARS, newRating);

					if (rating != null) {
						editor.putObject(MediaMetadataEditor.RATING_KEY_BY_USER, rating);
						editor.addEditableKey(MediaMetadataEditor.RATING_KEY_BY_USER);
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}

		public RemoteControlClient client;
		public PlaybackPositionHandler positionHandler;
		public RatingHandler ratingHandler;
		public int transportFlags;

		public RemoteControlController() {
			this.client = null;
			this.positionHandler = null;
			this.ratingHandler = null;
			this.transportFlags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_REWIND
					| RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
					| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP
					| RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;

			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			intent.setComponent(NeutronMPService.getMediaButtonComponent(NeutronMPService.this));

			PendingIntent pendingIntent = PendingIntent.getBroadcast(NeutronMPService.this.getApplicationContext(), 0, intent, 0);

			// Without a PendingIntent the client stays null, and registerClient returns false.
			if (pendingIntent == null) {
				return;
			}

			this.client = new RemoteControlClient(pendingIntent);

			if (this.client != null) {
				if (NeutronMP.isJellyBeanMr2OrLater()) {
					this.positionHandler = new PlaybackPositionHandler(this.client);
				}

				if (NeutronMP.isKitKatOrLater()) {
					this.ratingHandler = new RatingHandler(this.client);
				}

				// Flags are applied only after both optional handlers have added their bits.
				this.client.setTransportControlFlags(this.transportFlags);
			}
		}

		public void applyMetadata(MetadataEditor editor) {
			this.putTextMetadata(editor);
			this.putArtwork(editor);
			this.putRating(editor);
		}

		public void putArtwork(MetadataEditor editor) {
			// Artwork is written only while the lock screen setting is on. Text and rating are
			// written regardless.
			if (!NeutronMPService.getSettings(NeutronMPService.this).isLockScreenEnabled()) {
				return;
			}

			Bitmap artwork = NeutronMPService.this.getArtworkBitmap();

			if (artwork != null) {
				editor.putBitmap(MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
			}
		}

		public void putRating(MetadataEditor editor) {
			if (!NeutronMP.isKitKatOrLater()) {
				return;
			}

			if (this.ratingHandler != null) {
				this.ratingHandler.putRating(editor, NeutronMPService.this.errorCode);
			}
		}

		public void putTextMetadata(MetadataEditor editor) {
			// The title slot is filled from sourceId.
			editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, NeutronMPService.this.sourceId);

			editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, NeutronMPService.this.album);
			editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, NeutronMPService.this.artist);

			editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, NeutronMPService.this.albumArtist);

			editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, NeutronMPService.this.duration);
		}

		/**
		 * Only two states are ever reported. Anything that is not playing shows as paused.
		 */
		public int getPlaybackState() {
			return NeutronMPService.this.isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED;
		}

		public void updatePlayState(boolean success, boolean play) {
			// On success everything is refreshed. On failure the play state is pushed only when
			// play was requested.
			if (success) {
				NeutronMPService.this.refreshRemoteControl();
			} else if (play) {
				updatePlaybackState();
			}
		}

		public boolean registerClient() {
			if (this.client == null) {
				return false;
			}

			AudioManager manager = (AudioManager) NeutronMPService.this.getSystemService(Context.AUDIO_SERVICE);

			if (manager != null) {
				manager.registerRemoteControlClient(this.client);
			}

			return true;
		}

		public void unregisterClient() {
			if (this.client == null) {
				return;
			}

			AudioManager manager = (AudioManager) NeutronMPService.this.getSystemService(Context.AUDIO_SERVICE);

			if (manager == null) {
				return;
			}

			manager.unregisterRemoteControlClient(this.client);
		}

		public void onSkip() {
			if (NeutronMPService.getSettings(NeutronMPService.this).isLockScreenEnabled()) {
				NeutronMPService.this.refreshRemoteControl();
			}
		}

		public void onTogglePlayback() {
			if (!NeutronMP.isKitKatOrLater()) {
				return;
			}

			NeutronMPService.this.refreshRemoteControl();
		}

		public void publishMetadata() {
			// editMetadata(true) discards earlier values, so every field is rewritten on each
			// publish. An unset field becomes empty.
			MetadataEditor editor = this.client.editMetadata(true);

			if (editor == null) {
				return;
			}

			this.applyMetadata(editor);

			editor.apply();

			this.updatePlaybackState();
		}

		public void updatePlaybackState() {
			int state = this.getPlaybackState();

			boolean ok = false;

			if (NeutronMP.isJellyBeanMr2OrLater()) {
				if (this.positionHandler != null) {
					this.positionHandler.setPlaybackState(state, NeutronMPService.this.position, NeutronMPService.this.getPlaybackSpeed());

					ok = true;
				}
			}

			// Before Jelly Bean MR2, or without a position handler, the state is sent without
			// position or speed.
			if (!ok) {
				this.client.setPlaybackState(state);
			}
		}

		public void setPlaybackPosition(long newPositionMs) {
			if (!NeutronMP.isJellyBeanMr2OrLater()) {
				return;
			}

			if (this.positionHandler != null) {
				this.positionHandler.updatePosition(newPositionMs);
			}
		}
	}

	public class ChargingMonitor {
		public boolean connected = false;

		public ChargingMonitor(Context context) {
			// The forced refresh reports the initial power state even when it equals the default
			// false.
			this.refresh(context, true);
		}

		public void refresh(Context context, boolean force) {
			boolean charging = NeutronMP.isPowerConnected(context);

			if (!force && (charging == this.connected)) {
				return;
			}

			this.connected = charging;

			if (charging) {
				NeutronMPService.this.setPowerConnected(true);
			} else {
				NeutronMPService.this.setPowerConnected(false);
			}
		}

	}

}
