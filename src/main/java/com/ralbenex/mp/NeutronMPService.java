package com.ralbenex.mp;
import android.annotation.TargetApi;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.RemoteViews;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import unnamed.AppConstants;
import unnamed.ArtworkCache;
import unnamed.AssetInstaller;
import unnamed.DeviceIdStore;
import unnamed.MediaCallback;
import unnamed.MediaListener;
import unnamed.MediaSessionHelper;
import unnamed.NetworkMonitor;
import unnamed.PlayerHelper;
import unnamed.StorageUtil;
import unnamed.StringTable;

public class NeutronMPService extends Service {

	public static class CommandIntent
	{
		public Intent intent;
		public String action;

		public CommandIntent(Intent intent, String action)
		{
			this.intent = intent;
			this.action = action;
		}
	}

	public class ExternalStorageBroadcastHandler extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			NeutronMPService.this.onStorageChanged();
		}
	}

	/**
	 * Tracks the ringer mode and reports silent, vibrate and normal as 0, 1 and 2. With notify
	 * false, an unchanged mode is not reported again. Other modes are stored but never reported.
	 */
	public class AudioModeWatcher
	{
		public int mode = -1;

		public AudioModeWatcher(Context v)
		{
			refresh(v, true);
		}

		public void refresh(Context v, boolean notify)
		{
			int currentMode = NeutronMP.getSoundMode(v); 	// get current sound mode
			if (!notify && currentMode == mode)
			{
				return;
			}

			mode = currentMode; // save same
			switch(currentMode)
			{
				case AudioManager.RINGER_MODE_SILENT:
					accessOnSoundModeChanged(NeutronMPService.this, 0);
					return;
				case AudioManager.RINGER_MODE_VIBRATE:
					accessOnSoundModeChanged(NeutronMPService.this, 1);
					return;
				case AudioManager.RINGER_MODE_NORMAL:
					accessOnSoundModeChanged(NeutronMPService.this, 2);
					return;
			}
		}
	}

	/**
	 * Reports isConnected as a Wi-Fi state message. With notify false it posts only when the value
	 * has changed. The constructor always posts once.
	 */
	public class ChargingMonitor
	{
		public boolean connected = false;

		public ChargingMonitor(Context v)
		{
			refresh(v, true);
		}

		public void refresh(Context v, boolean notify)
		{
			boolean state = NeutronMP.isConnected(v);
			if (notify == false && state == connected) return;
			connected = state;

			if (connected)
			{
				postWifiState(true);
			}
			else
			{
				postWifiState(false);
			}
		}
	}

	public class PowerBroadcastHandler extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null) return;
			String action = intent.getAction();
			if (action == null) return;

			if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) onExternalPower(true);
			else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) onExternalPower(false);
		}
	}

	public class RebootShutdownBroadcastHandler extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String s = (new StringBuilder("detected: ")).append(action).append(", stopping self...").toString();
			// With a live core, shutdown goes through the core. Without one, the service stops
			// itself with reason 4.
			NeutronMPCore core = getActiveCore();
			if (core != null)
			{
				core.shutdown(true);
				return;
			}
			stopWithReason(4);
		}
	}

	public class SettingsObserver extends ContentObserver
	{
		public SettingsObserver(Handler h)
		{
			super(h);
		}

		@Override
		public boolean deliverSelfNotifications()
		{
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			// Changes are ignored once the service is ready. Otherwise a burst within 250 ms
			// produces only one message 46.
			if (NeutronMPService.accessIsReady(NeutronMPService.this) == true) return;
			// coalesce bursts of changes into one message
			handler.removeMessages(46);
			handler.sendEmptyMessageDelayed(46, 250L);
		}
	}

	public static class PlaybackTime
	{
		public int position;
		public int duration;
		public int buffered;
		public int elapsed;
		public int remaining;
		public int trackIndex;
		public int trackCount;
		public long startTime;
		public long updateTime;
	}

	public static class Artwork
	{
		public String key;
		public byte[] data;
	}

	public class LocalBinder extends Binder
	{
		public NeutronMPService getService()
		{
			return NeutronMPService.this;
		}
	}

	public class ServiceHandler extends Handler
	{
		public ServiceHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message message)
		{
			NeutronMPService.accessHandleServiceMessage(NeutronMPService.this, message);
		}
	}

	public static class PlaybackFlags
	{
		public boolean paused;
		public boolean stopped;
		public long pauseTime;
		public long stopTime;
	}

	/**
	 * The URI list and its iterator are built once at construction. Each playNext adds a single
	 * URI. After the last one, every further call reports the queue finished again.
	 */
	public class UriQueue {
		public final ArrayList<Uri> uris;
		public final Iterator<Uri> iterator;

		public UriQueue()
		{
			uris = StorageUtil.buildDocumentUris(NeutronMPService.this);
			iterator = uris.iterator();
		}

		public void playNext()
		{
			if (!iterator.hasNext()) {
				NeutronMPService.this.onQueueFinished();
			} else {
				StorageUtil.addIfAbsent(
						NeutronMPService.this,
						iterator.next());
			}
		}
	}

	public class EmptyListener implements MediaCallback {
	}

	public static class TrackLabels
	{
		public String title;
		public String artist;
		public String album;
	}

	public static Method startForegroundMethod;
	public ServiceHandler handler;
	public MediaListener mediaListener;
	public Set<Integer> enabledMessages;
	public ServiceState serviceState;
	public PlaybackFlags lastFlags;
	public ArtworkCache artworkCache;
	public MediaPlayer mediaPlayer;
	public String mediaIdentifier;
	public TrackLabels trackLabels;
	public UriQueue artworkQueue;
	public HandlerThread handlerThread;
	public long startTime 								= 0L;
	public WeakReference<NeutronMPCore> coreRef 		= null;
	public Object lock 									= null;
	public IBinder binder 								= null; 			// binder pointer
	public boolean isBound 								= false;			// is service bound or not
	public boolean active 								= true;
	public boolean initialized 							= false;
	public boolean inCall 								= false;
	public int headsetState 							= 0;
	public int phase 									= 0;
	public int startCount 								= 0;
	public long lastPosition 							= 0L;
	public int statusCode 								= 0;
	public int repeatMode 								= 0;
	public boolean shuffle 								= false;
	public long trackPosition 							= 0L;
	public String trackTitle 							= null;
	public String trackArtist 							= null;
	public String trackAlbumArtist 						= null;
	public String trackAlbum 							= null;
	public int errorCode 								= 0;				// error code of player
	public long trackDuration 							= 0L;
	public long trackId 								= 0L;
	public int trackNumber 								= 0;
	public int discNumber 								= 0;
	public boolean destroyed 							= false;
	public boolean isBluetoothOn 						= false;
	public int currentIndex								= -1;
	public long lastCommandTime 						= 0L;
	public boolean isForeground 						= false;
	public boolean repeatOn 							= false;
	public boolean autoPlay 							= false;
	public boolean appInitialized 						= false;
	public int notificationMask 						= 0;
	public AssetInstaller assetInstaller 				= null;
	public PlayerHelper playerHelper 					= null;
	public String lastAction 							= null;
	public String photoUrl 								= null;
	public boolean hasAudioRoute 						= false;
	public long lastBroadcastTime 						= 0L;
	public long lastFocusNotificationTime 				= 0L;
	public ConnectivityBroadcastHandler connectivityReceiver = null;
	public ExternalStorageBroadcastHandler storageReceiver = null;
	public AudioModeWatcher audioModeWatcher 			= null;
	public HeadsetBroadcastsHandler headsetReceiver 	= null;
	public A2DPHeadsetBroadcastsHandler a2dpReceiver 	= null;
	public NeutronMPMediaButtonHandler mediaButtonHandler = null;
	public MediaServiceBroadcastHandler mediaBroadcastHandler = null;
	public ComponentName launcherComponent 				= null;
	public RemoteControlController appListener 			= null;
	public MediaSessionController volumeController 		= null;
	public ChargingMonitor networkWatcher 				= null;
	public PowerBroadcastHandler powerReceiver 			= null;
	public RebootShutdownBroadcastHandler shutdownReceiver = null;
	public SettingsObserver settingsObserver 			= null;
	public AudioFocusController listener 				= null;
	public int bufferSize 								= 1000000;
	public String emptyPlaceholder 						= new String("-");
	public PlaybackTime playbackTime 					= null;
	public String artworkKey 							= null;
	public long lastUpdateTime 							= 0L;
	public int artworkHash 								= 0;
	public Bitmap artwork 								= null;
	public Artwork artworkPayload 						= null;
	public long lastClickTime 							= 0L;
	public int clickCommand 							= 0;
	public boolean keyReleased 							= true;
	public int lastKeyCode 								= 0;
	public int pendingKeyCode 							= 0;
	public int lockFlags 								= 0;
	public boolean mediaCanScan 						= false;
	public boolean compactWidgets 						= false;
	public long volumeTime 								= 0L;
	public boolean hasWidget 							= false;
	public int notificationId 							= 3486;
	public MediaSessionHelper sessionHelper 			= null;
	public boolean backgroundMode 						= false;
	public boolean coreRunning 							= false;
	public int orientation 								= 0;
	public WifiManager.WifiLock wifiLock 				= null;
	public PowerManager.WakeLock wakeLock 				= null;
	public int updateInterval 							= 300;
	public int audioSessionId 							= 0;
	public int lastKeyState 							= 0;
	public Vector<Integer> pendingCommands 				= null;
	public String encodedTag = new String(new int[] {'U'}, 0, 1) + new String(
			new int[] {'I'}, 0, 1)
			+ new String(new int[] {'V'}, 0, 1)
			+ new String(new int[] {'e'}, 0, 1)
			+ new String(new int[] {'r'}, 0, 1);
	public long startMillis 							= NeutronMP.now();
	public NetworkMonitor networkMonitor 				= new NetworkMonitor(startMillis);
	public boolean isInitialized 						= false;
	public int accentColor								= 0x7f000000;
	public int textColor								= -1;
	public int secondaryTextColor						= -2433293;
	public int shadowColor								= 0x6f000000;
	public int backgroundColor							= 0xff000000;
	public int stateMask 								= 0;
	public List<String> extraOptions 					= new ArrayList<String>();
	public int stopReason 								= 0;
	public int retryCount 								= 0;

	public static ComponentName accessLauncherComponent(NeutronMPService self)
	{
		return self.launcherComponent;
	}

	public static ServiceState accessServiceState(NeutronMPService self)
	{
		return self.serviceState;
	}

	public static void accessSendCommand(NeutronMPService self, int command)
	{
		self.sendCommand(command);
	}

	public static void accessRefreshNotification(NeutronMPService self)
	{
		self.refreshNotification();
	}

	public static void accessSendCommandWithValue(NeutronMPService self, int val1, int val2)
	{
		self.sendCommandWithValue(val1, val2);
	}

	public static void accessHandleMediaAction(NeutronMPService self, Intent intent, String action, Bundle extras)
	{
		self.handleMediaAction(intent, action, extras);
	}

	public static void accessStartPlaybackSession(NeutronMPService self)
	{
		self.startPlaybackSession();
	}

	/**
	 * State 15 replaces all widget views. Any other state is a partial update, which needs API 11,
	 * so below that nothing is sent.
	 */
	public static void updateWidgetViews(AppWidgetManager appWidgetManager, ComponentName component,
			RemoteViews views, int state)
	{
		if (appWidgetManager == null || views == null) return;
		if (state == 15)
		{
			appWidgetManager.updateAppWidget(component, views);
			return;
		}
		if (NeutronMP.isApi11()) partialWidgetUpdate(appWidgetManager, component, views, state);
	}

	public static void accessStopPlaybackSession(NeutronMPService self)
	{
		self.stopPlaybackSession();
	}

	@TargetApi(11)
	public static void partialWidgetUpdate(AppWidgetManager appWidgetManager, ComponentName component,
			RemoteViews views, int state)
	{
		// The partial update is applied to every widget id of this component at once.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
		if (appWidgetIds != null)
		{
			appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
		}
	}

	public static void accessUpdateProgress(NeutronMPService self, int seekTo, int total)
	{
		self.updateProgress(seekTo, total);
	}

	public static void accessUpdatePlaybackState(NeutronMPService self, boolean first, boolean second)
	{
		self.updatePlaybackState(first, second);
	}

	public static int accessStatusCode(NeutronMPService self)
	{
		return self.statusCode;
	}

	public static void accessHandleKeyCommand(NeutronMPService self, int command)
	{
		self.handleKeyCommand(command);
	}

	public static void accessSetForegroundEnabled(NeutronMPService self, boolean enabled)
	{
		self.setForegroundEnabled(enabled);
	}

	public static void accessSetNotificationEnabled(NeutronMPService self, boolean enabled)
	{
		self.setNotificationEnabled(enabled);
	}

	public static void accessReleasePlayer(NeutronMPService self)
	{
		self.releasePlayer();
	}

	public static void accessPostObject(NeutronMPService self, Object o, boolean delayedSend)
	{
		self.postObject(o, delayedSend);
	}

	public static boolean accessIsReady(NeutronMPService self)
	{
		return self.isReady();
	}

	public static void accessApplySettings(NeutronMPService self, boolean first, boolean second)
	{
		self.applySettings(first, second);
	}

	public static void accessRestartPlayback(NeutronMPService self)
	{
		self.restartPlayback();
	}

	public static void accessShowNotification(NeutronMPService self)
	{
		self.showNotification();
	}

	public static int accessGetPlayerStateCached(NeutronMPService self)
	{
		return self.getPlayerStateCached();
	}

	public static int accessStateMask(NeutronMPService self)
	{
		return self.stateMask;
	}

	// hex digest of the device identity, or the plain identity when hashing fails
	public static String getDeviceId(Context context)
	{
		String id = NeutronMP.getSetting("DeviceId");
		if (id.length() == 0)
		{
			id = Build.DEVICE + Build.CPU_ABI;
		}
		try
		{
			String secureId = DeviceIdStore.load(context);
			if (secureId == null)
			{
				// The secure id is read from the system only when none was stored, then
				// upper-cased and stored, so later calls return the same value.
				secureId = Settings.Secure.getString(context.getContentResolver(), StringTable.secureIdKey());
				if (secureId != null)
				{
					secureId = secureId.toUpperCase(Locale.US);
					DeviceIdStore.save(context, secureId);
				}
			}
			if (secureId != null)
			{
				id = id + secureId;
			}
		}
		catch (Throwable ignored) {}
		byte[] digest;
		try
		{
			MessageDigest md = MessageDigest.getInstance(StringTable.digestAlgorithm());
			byte[] bytes = id.getBytes();
			md.update(bytes, 0, id.length());
			digest = md.digest();
		}
		catch (Throwable e)
		{
			// If the digest cannot be created, the unhashed id is returned, so callers can get a
			// string of any length and format.
			return id;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < digest.length; i++)
		{
			int value = digest[i] & 0xff;
			// Bytes up to 15 are padded to two digits, e.g. 0x0a gives "0a" rather than "a", so
			// every byte adds exactly two characters. The result is upper-cased at the end.
			if (value <= 15)
			{
				builder.append('0');
			}
			builder.append(Integer.toHexString(value));
		}
		return builder.toString().toUpperCase(Locale.US);
	}

	public static void accessScheduleMessage(NeutronMPService self, int what)
	{
		self.scheduleMessage(what);
	}

	public static void accessUpdateTrackInfo(NeutronMPService self, int state, long position, String title, String artist,
			String displayArtist, String album, long id, long duration, int trackNumber, int discNumber)
	{
		self.updateTrackInfo(state, position, title, artist, displayArtist, album, id, duration, trackNumber, discNumber);
	}

	public static void accessUpdateMode(NeutronMPService self, long sessionId, int audioSessionId)
	{
		self.updateMode(sessionId, audioSessionId);
	}

	public static void accessHandleCommand(NeutronMPService self, String action, String extra)
	{
		self.handleCommand(action, extra);
	}

	public static void accessSendCoreCommand(NeutronMPService self, int val1, int val2, int val3, long time)
	{
		self.sendCoreCommand(val1, val2, val3, time);
	}

	public static void accessStartOrStop(NeutronMPService self, boolean doStart, boolean finishDelayed, CommandIntent command)
	{
		self.startOrStop(doStart, finishDelayed, command);
	}

	/**
	 * Returns the index so callers can use the assignment as an expression.
	 */
	public static int accessSetCurrentIndex(NeutronMPService self, int index)
	{
		self.currentIndex = index;
		return index;
	}

	public static void accessOnAudioRouteChanged(NeutronMPService self, int route)
	{
		self.onAudioRouteChanged(route);
	}

	public static AudioFocusController accessAudioFocusController(NeutronMPService self)
	{
		return self.listener;
	}

	public static void accessOnSoundModeChanged(NeutronMPService self, int mode)
	{
		self.onSoundModeChanged(mode);
	}

	public static void accessOnAudioFocusChange(NeutronMPService self, int focus)
	{
		self.onAudioFocusChange(focus);
	}

	public static void accessHandleServiceMessage(NeutronMPService self, Message message)
	{
		self.handleServiceMessage(message);
	}

	public static void accessUpdateWidgets(NeutronMPService self, int form)
	{
		self.updateWidgets(form);
	}

	public static void accessOnHeadsetStateChanged(NeutronMPService self, int state)
	{
		self.onHeadsetStateChanged(state);
	}

	public static int accessLockFlags(NeutronMPService self)
	{
		return self.lockFlags;
	}

	/**
	 * Only sends the action when no active instance exists, so a running player is not given a
	 * second command this way.
	 */
	public static void sendPlayOrIdle(Context context, boolean play)
	{
		if (NeutronMP.getActiveInstance() == null)
		{
			NeutronMP.sendAction(context, play ? "com.ralbenex.mp.ACTION_PLAYER_PLAY" : "com.ralbenex.mp.ACTION_IDLE", true);
		}
	}

	/**
	 * Keeps only the bits also set in mask, e.g. lockFlags 0b1010 with mask ~8 becomes 0b0010.
	 */
	public static int accessMaskLockFlags(NeutronMPService self, int mask)
	{
		return self.lockFlags = mask & self.lockFlags;
	}

	public static void sendStop(Context context)
	{
		if (NeutronMP.getActiveInstance() == null)
		{
			NeutronMP.sendAction(context, "com.ralbenex.mp.ACTION_PLAYER_STOP", true);
		}
	}

	public static int accessAddLockFlags(NeutronMPService self, int mask)
	{
		return self.lockFlags = mask | self.lockFlags;
	}

	public static boolean accessIsLockFlagSet(NeutronMPService self)
	{
		return self.isLockFlagSet();
	}

	public static boolean accessIsRunning(NeutronMPService self)
	{
		return self.isRunning();
	}

	public static void accessSendAudioRoute(NeutronMPService self, int route)
	{
		self.sendAudioRoute(route);
	}

	public static MediaPlayer accessMediaPlayer(NeutronMPService self)
	{
		return self.mediaPlayer;
	}

	public static MediaPlayer accessSetMediaPlayer(NeutronMPService self, MediaPlayer player)
	{
		self.mediaPlayer = player;
		return player;
	}

	//--------------------------- WAKELOCKS ----------------------//
	public final void acquireWakeLock()
	{
		// Acquires at most once. The lock is not reference counted, so a single release frees it
		// no matter how often acquire ran.
		if (wakeLock != null) return;
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (powerManager == null) return;
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NeutronPlayback");
		if (wakeLock == null) return;
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
	}

	public final boolean isLockFlagSet()
	{
		// Bit 3 (value 8) of lockFlags.
		return (lockFlags & 8) == 8;
	}

	public void onExternalPower(final boolean connected)
	{
		// The power change is wrapped in a Runnable sent as message 30, so it is handled on the
		// handler thread rather than the receiver's thread.
		handler.obtainMessage(30, new Runnable()
		{
			@Override
			public void run()
			{
				NeutronMPService.this.onPowerStateChanged(connected);
			}
		}).sendToTarget();
	}

	// action 0 is key down; 79 (headset hook) and 85 (play/pause) react to a second press within 550 ms
	public boolean handleMediaKey(int action, int keyCode, boolean longPress)
	{
		if (!canHandleKeys()) return false;
		if (longPress && !getServiceState().isEnabled()) return true;
		// Headset hook presses are passed on when the app ignores them, unless the hook is already
		// the key being held, so its release still reaches the up branch.
		if (keyCode == 79 && keyCode != lastKeyCode && NeutronMP.ignoresHeadsetHook(this)) return false;

		if (action == 0)
		{
			if (longPress)
			{
				// Repeated long-press downs of the same key are swallowed after the first, because
				// pendingKeyCode stays equal to lastKeyCode until key up resets both to 0.
				if (lastKeyCode == pendingKeyCode) return true;
				pendingKeyCode = keyCode;
			}
			else pendingKeyCode = 0;

			switch (keyCode)
			{
				case 79:
				case 85:
					// keyReleased is cleared on every down of 79/85 and set again only on their
					// key up. A second down without a release is auto-repeat and starts seeking
					// forward instead of counting as a click.
					if (keyReleased)
					{
						long now = NeutronMP.now();
						long delta = now - lastClickTime;
						// A negative delta means the clock went backwards, so it is treated as a
						// fresh first click, not a double click.
						if (delta >= 0L && delta <= 550L)
						{
							if (clickCommand == 2)
							{
								handler.removeMessages(12);
								executeCommand(3);
							}
							else if (clickCommand == 4)
							{
								handler.removeMessages(12);
								executeCommandDelayed(2, 700);
							}
						}
						else executeCommandDelayed(4, 700);
						lastClickTime = now;
					}
					else
					{
						handler.removeMessages(12);
						clickCommand = 18;
						sendKeyCommand(18, 1);
					}
					keyReleased = false;
					break;
				// Standard KeyEvent codes: 126 play, 127 pause, 86 stop, 87 next, 88 previous, 89
				// rewind, 90 fast forward, 272 to 275 skip and step. Forward keys pair with
				// command 18 and backward keys with 19. The second argument is 1 on press and 0 on
				// release, so every held seek is ended in the up branch.
				case 126:
					executeCommand(1);
					break;
				case 127:
					executeCommand(0);
					break;
				case 86:
					sendKeyCommand(0, 0);
					break;
				case 87:
					// A short press acts after 500 ms. A long press cancels that pending message
					// and seeks instead.
					if (!longPress)
					{
						executeCommandDelayed(2, 500);
						break;
					}
					handler.removeMessages(12);
					sendKeyCommand(18, 1);
					break;
				case 88:
					if (!longPress)
					{
						executeCommandDelayed(3, 500);
						break;
					}
					handler.removeMessages(12);
					sendKeyCommand(19, 1);
					break;
				case 89:
					if (!longPress)
					{
						executeCommandDelayed(17, 500);
						break;
					}
					handler.removeMessages(12);
					sendKeyCommand(19, 1);
					break;
				case 90:
				case 272:
				case 274:
					sendKeyCommand(18, 1);
					break;
				case 273:
				case 275:
					sendKeyCommand(19, 1);
					break;
				default:
					break;
			}
			lastKeyCode = keyCode;
		}
		else
		{
			switch (keyCode)
			{
				case 79:
				case 85:
					keyReleased = true;
					break;
				case 87:
				case 90:
				case 272:
				case 274:
					sendKeyCommand(18, 0);
					break;
				case 88:
				case 89:
				case 273:
				case 275:
					sendKeyCommand(19, 0);
					break;
				default:
					break;
			}
			// Clearing both codes on any key up re-arms the long-press filter for the next press.
			lastKeyCode = 0;
			pendingKeyCode = 0;
		}
		return true;
	}

	public void postWifiState(boolean state)
	{
		Handler h = handler;
		if (h == null) return;
		// Any pending state message 39 is dropped first, so only the latest state is delivered.
		h.removeMessages(39);
		handler.obtainMessage(39, state?1:0, 0).sendToTarget();
	}

	//--------------------------------------------- PLAYER STATES AND EVENTS --------------------//
	public void maybeAutoStart()
	{
		// When nothing is ready and no core exists, the service stops with the recorded reason, or
		// reason 1 if none was set. In background mode it stays alive unless it is running.
		if (active == false) return;
		if (isReady() == false && getActiveCore() == null)
		{
			if (!isRunning() && backgroundMode) return;
			int reason = stopReason;
			stopWithReason(reason == 0 ? 1 : reason);
		}
	}

	/**
	 * Order matters: the lock, binder and state objects exist before the handler thread starts and
	 * receivers are registered, because receivers post to that handler. notificationId grows by
	 * OFFSET on every call, so this must run once per instance.
	 */
	public final void initialize()
	{
		lock = new Object();
		binder = new LocalBinder();
		enabledMessages = new HashSet<Integer>();
		serviceState = new ServiceState();
		destroyed = false;
		startMillis = NeutronMP.now();
		notificationId += AppConstants.OFFSET;
		setupHandlerThread();
		registerReceivers();
		loadSettings();
	}

	public final boolean isMediaBrowserConnected()
	{
		if (NeutronMP.isApi21()) return NeutronMP.isMediaBrowserConnected(this);
		return false;
	}

	public void postStatusText(String text)
	{
		handler.obtainMessage(20, text).sendToTarget();
	}

	@TargetApi(8)
	public void registerMediaButton()
	{
		if (NeutronMP.isApi8() == false) return;
		// A non-null launcherComponent means the receiver is already registered.
		// unregisterMediaButton clears it, so a new registration can happen afterwards.
		if (this.launcherComponent != null) return;
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		if (am == null) return;
		launcherComponent = new ComponentName(this.getApplicationContext(), NeutronMPMediaButtonHandler.class);
		if (launcherComponent == null) return;
		am.registerMediaButtonEventReceiver(launcherComponent);
	}

	public void scheduleDelayedStop()
	{
		if (handler == null)
		{
			return;
		}

		// Each call restarts the one-second countdown, so the stop message fires 1000 ms after the
		// last call.
		handler.removeMessages(37);
		handler.sendEmptyMessageDelayed(37, 1000L);
	}

	@TargetApi(8)
	public void unregisterMediaButton()
	{
		if (NeutronMP.isApi8() == false) return;
		if (this.launcherComponent == null) return;
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		if (am == null) return;
		am.unregisterMediaButtonEventReceiver(launcherComponent);
		launcherComponent = null;
	}

	public final void acquireWifiLock()
	{
		if (this.wifiLock != null) return;
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) return;
		// High-performance Wi-Fi mode is used from API 12 on, full mode before. The lock is not
		// reference counted, like the wake lock.
		this.wifiLock = wifiManager.createWifiLock(
				NeutronMP.isApi12() ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "NeutronStreaming" );
		if (this.wifiLock == null) return;
		this.wifiLock.setReferenceCounted(false);
		this.wifiLock.acquire();
	}

	public boolean supportsPartialWidgetUpdate()
	{
		return NeutronMP.isApi11();
	}

	public void postArtwork(String key, byte[] data)
	{
		Artwork item = new Artwork();
		item.key = key;
		item.data = data;
		// The artwork is delivered as object message 5 after 100 ms.
		sendDelayedObject(5, item, 100);
	}

	@TargetApi(21)
	public void toggleMediaBrowser()
	{
		if (NeutronMP.isApi21() == false) return;
		MediaSessionController controller = volumeController;
		// An existing controller is refreshed and the browser root reloaded. Otherwise a new one
		// is created and dropped if create fails, but the session token is set up in either case.
		if (controller != null)
		{
			controller.refresh();
			NeutronMPMediaBrowserService service = NeutronMPMediaBrowserService.getInstance();
			if (service != null) service.notifyRootChanged();
		}
		else
		{
			volumeController = new MediaSessionController();
			if (volumeController.create() == false) volumeController = null;
			NeutronMPMediaBrowserService service = NeutronMPMediaBrowserService.getInstance();
			if (service != null) service.setupSessionToken(this);
		}
	}

	public final void scheduleRenew(boolean buttons, boolean colors)
	{
		if (buttons)
		{
			scheduleMessage(33);
		}
		if (colors)
		{
			scheduleMessage(35);
		}
	}

	@TargetApi(21)
	public void releaseMediaBrowser(boolean full)
	{
		if (NeutronMP.isApi21() == false) return;
		MediaSessionController controller = volumeController;
		if (controller != null)
		{
			controller.release(full);
			// Only a full release drops the controller, so the next toggle creates a new one. A
			// partial release keeps it for refresh.
			if (full) volumeController = null;
		}
	}
}
