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
import android.graphics.Color;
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
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.Rating;
import android.media.RemoteControlClient;
import android.media.RemoteControlClient.MetadataEditor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.net.NetworkInterface;
import java.util.Collections;
import android.media.MediaMetadata;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.media.audiofx.AudioEffect;
import android.view.KeyEvent;

import unnamed.AppConstants;
import unnamed.AppInfo;
import unnamed.ServiceLifecycle;
import unnamed.ArtworkCache;
import unnamed.AssetInstaller;
import unnamed.DeviceIdStore;
import unnamed.MediaCallback;
import unnamed.PlayerHelper;
import com.ralbenex.player.DocumentUris;
import unnamed.StringTable;
import unnamed.ExternalAppHandler;
import unnamed.ImageLoader;
import com.ralbenex.player.NotificationHelper;
import unnamed.LightSensorListener;
import unnamed.ServiceGate;
import unnamed.Pair;
import unnamed.StorageUtils;
import unnamed.ReflectionNames;
import unnamed.FullNotification;
import unnamed.NotificationFactory;
import unnamed.LargeNotification;
import unnamed.NameValue;
import com.ralbenex.player.PlayerNotification;
import unnamed.Extension;
import unnamed.ExtensionProvider;
import com.ralbenex.player.LegacyNotification;
import com.ralbenex.player.ForegroundNotification;
import com.ralbenex.player.MediaNotification;
import unnamed.Permissions;
import unnamed.PlaybackTracker;
import unnamed.RandomGenerator;
import unnamed.StateListener;

public class NeutronMPService extends Service {

	/**
	 * Pairs the start intent with the action string that dispatchIntent resolved for it. A
	 * deferred start (postAction, then startOrStop) can then run handleAction with both once the
	 * engine is up. The intent is null when the service was started with a null intent, which
	 * dispatchIntent treats as ACTION_IDLE.
	 */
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

    /**
     * Registered in registerReceivers for media mount, unmount and removal. Each event becomes
     * service message 45 one second later, and handleServiceMessage answers it by resending the
     * proximity sensor availability to the engine.
     */
    public class ExternalStorageBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NeutronMPService.this.onExternalStorageChanged();
        }
    }

	/**
	 * Tracks the ringer mode and reports silent, vibrate and normal as 0, 1 and 2. With notify
	 * false, an unchanged mode is not reported again. Other modes are stored but never reported.
	 * (ModeMonitor watches the audio mode.)
	 */
	public class AudioModeWatcher
	{
		/**
		 * -1 matches no ringer mode, so the stored value stays "unknown" until the first refresh.
		 * The constructor forces that first report anyway.
		 */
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
			// Each report ends in onSoundModeChanged, which only stores the value in soundMode for
			// later reads.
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
	 * Although kept in networkWatcher, it tracks the value of isConnected, which is
	 * isWifiConnected. It posts that value through postWifiState as service message 39, which
	 * becomes engine command 35.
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
			boolean state = isConnected(v);
			// With notify false, an unchanged state is not posted again. The constructor passes
			// true, so the state at creation is always posted once.
			if (notify == false && state == connected) return;
			connected = state;

			// Both branches post; the boolean becomes arg1 (1 or 0) of message 39.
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

	/**
	 * Registered by registerPowerReceiver. Each plug event is handed to the service thread through
	 * onExternalPower, and onPowerStateChanged only stores it in powerConnected.
	 */
	public class PowerBroadcastHandler extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A null intent or action is ignored, and so is any action other than the two power
			// actions below.
			if (intent == null) return;
			String action = intent.getAction();
			if (action == null) return;

			if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) onExternalPower(true);
			else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) onExternalPower(false);
		}
	}

	/**
	 * Registered in registerReceivers for ACTION_SHUTDOWN and ACTION_REBOOT.
	 */
	public class RebootShutdownBroadcastHandler extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String s = (new StringBuilder("detected: ")).append(action).append(", stopping self...").toString();
			// With an activity attached, only the activity is asked to shut down and the service
			// is not stopped here. Without one, the service stops itself with reason 4.
			NeutronMPCore core = getActiveCore();
			if (core != null)
			{
				core.shutdown(true);
				return;
			}
			stopWithReason(4);
		}
	}

	/**
	 * A ContentObserver whose callbacks run on the service handler. A burst of changes collapses
	 * into one message 46, which rereads the music stream volume through refreshVolume.
	 */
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
			// While accessIsReady reports the engine ready (audio route present and foreground
			// started), the change is dropped.
			if (NeutronMPService.accessIsReady(NeutronMPService.this) == true) return;
			// coalesce bursts of changes into one message
			handler.removeMessages(46);
			// Each new change pushes the pending message back, so for example changes at 0, 100
			// and 200 ms produce a single refresh at 450 ms.
			handler.sendEmptyMessageDelayed(46, 250L);
		}
	}

	/**
	 * One record for every time report: clock parts (hours, minutes, seconds and
	 * their totals) for the time text, and position / remaining duration (updatePlaybackTime adds
	 * duration to position to get the total) with the stream facts.
	 */
	public static class PlaybackTime
	{
		public int hours;
		public int minutes;
		public int seconds;
		public int totalHours;
		public int totalMinutes;
		public int totalSeconds;
		public int state;
		public int index;
		public int count;
		public int sampleRate;
		public int channels;
		public int channels2;
		public int bitrate;
		public int bitDepth;
		public int bufferSize;
		public int trackNumber;
		public int buffered;
		public int elapsed;
		public int remaining;
		public int trackIndex;
		public int trackCount;
		public long position;
		public long duration;
		/**
		 * postPlaybackInfo fills startTime and endTime; handleServiceMessage copies them into
		 * position and duration (the remaining time) before it calls updatePlaybackTime.
		 */
		public long startTime;
		public long endTime;
		public long updateTime;
	}

    /**
     * Cover art from the engine, delivered as message 5 and then setCoverData. When imageBytes is
     * non-empty, updateArtwork decodes the bytes; otherwise it decodes the file named by key,
     * unless key is empty or "LOGO". updateArtwork clears imageBytes after use.
     */
    public static class Artwork {
        public String key;
        public byte[] imageBytes;
    }

	/**
	 * onBind returns this binder. A client in the same process casts it and calls getService to
	 * use the service object directly.
	 */
	public class LocalBinder extends Binder
	{
		public NeutronMPService getService()
		{
			return NeutronMPService.this;
		}
	}

    /**
     * Runs on the looper of handlerThread (setupHandlerThread). Every message goes to
     * handleServiceMessage, so all posted work runs one item at a time on that thread.
     */
    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            NeutronMPService.handleServiceMessage(NeutronMPService.this, message);
        }
    }

	/**
	 * Built by sendFlagsUpdate. enabled and active only ever accumulate to true there, because
	 * each call ORs them with the previous record.
	 */
	public static class PlaybackFlags
	{
		public boolean paused;
		public boolean stopped;
		public long pauseTime;
		public long stopTime;
		public boolean enabled;
		public boolean active;
		public long startedAt;
		public long duration;
	}

	/**
	 * The URI list and its iterator are built once at construction. Each requestNextGrant asks for a single
	 * URI. After the last one, every further call reports the queue finished again.
	 */
	public class UriQueue {
		public final ArrayList<Uri> uris;
		public final Iterator<Uri> iterator;

		public UriQueue()
		{
			uris = DocumentUris.externalDirUris(NeutronMPService.this, "Music");
			iterator = uris.iterator();
		}

		public void requestNextGrant()
		{
			if (!iterator.hasNext()) {
				// At the end of the list, onQueueFinished only resends the proximity sensor
				// availability (engine command 25).
				NeutronMPService.this.onQueueFinished();
			} else {
				DocumentUris.requestGrantIfAbsent(
						NeutronMPService.this,
						iterator.next());
			}
		}
	}

	/**
	 * An empty MediaCallback that loadPlaybackSource hands to dispatcher.bind when it forces a
	 * reset.
	 */
	public class EmptyListener implements MediaCallback {
	}

	public static class TrackLabels
	{
		public String title;
		public String artist;
		public String album;
	}

	/**
	 * callIntMethod invokes this method reflectively on the service with one string argument.
	 * While it is null, or when the call throws, callIntMethod returns -1.
	 */
	public static Method startForegroundMethod;
	public ServiceHandler handler;
	public LightSensorListener mediaListener;
	/**
	 * The set of widget kind ids (1 to 5) known to be placed; setMessageEnabled adds and removes
	 * ids, and isWidgetEnabled and hasWidget read them.
	 */
	public Set<Integer> enabledMessages;
	/**
	 * Its enabled flag is cleared by stopWithReason and cleanUp and set again by onStarted;
	 * handleMediaKey consults it for long presses.
	 */
	public ServiceState serviceState;
	public PlaybackFlags lastFlags;
	public ArtworkCache artworkCache;
	public MediaPlayer mediaPlayer;
	public String mediaIdentifier;
	public TrackLabels trackLabels;
	public UriQueue uriQueue;
	public HandlerThread handlerThread;
	/**
	 * handleHeadsetIntent compares it with the clock: an unplug within 1500 ms of this time counts
	 * as a recent start and takes the pause path (state 8).
	 */
	public long startTime 								= 0L;
	/**
	 * A weak reference, so the service does not keep a finished activity reachable. setCore writes
	 * it and getActiveCore reads it, both under lock.
	 */
	public WeakReference<NeutronMPCore> coreRef 		= null;
	/**
	 * Created in initialize. setCore and getActiveCore synchronize on it, so neither may be called
	 * before initialize has run.
	 */
	public Object lock 									= null;
	public IBinder binder 								= null; 			// binder pointer
	/**
	 * Set by onStarted at the end of a successful startCore. stopPlayback only tears the engine
	 * down while it is true, and updatePlaybackState keeps the service in the foreground while it
	 * is true.
	 */
	public boolean isBound 								= false;			// is service bound or not
	/**
	 * stopIfIdle does nothing while this is false. releaseLocks releases the wake lock only while
	 * this is true and no call is in progress.
	 */
	public boolean active 								= true;
	public boolean initialized 							= false;
	/**
	 * Set by updatePlayingState from the screen receiver (true on screen off). releaseLocks then
	 * acquires the wake lock instead of releasing it.
	 */
	public boolean inCall 								= false;
	/**
	 * Volume in hundredths of a percent, 0 to 10000: updateVolumeLevel and setVolumeLevel write
	 * it, and getVolume divides it back to 0..1.
	 */
	public int volumeLevel 								= 0;
	public int phase 									= 0;
	public int startCount 								= 0;
	public long currentTrackId 							= 0L;
	public int statusCode 								= 0;
	public int repeatMode 								= 0;
	public boolean shuffle 								= false;
	public long trackPosition 							= 0L;
	public String trackTitle 							= null;
	public String trackArtist 							= null;
	public String trackAlbumArtist 						= null;
	public String trackAlbum 							= null;
	public int userRating 								= 0;				// the track's user rating, 0..5
	public long trackDuration 							= 0L;
	public long trackId 								= 0L;
	public int trackNumber 								= 0;
	public int discNumber 								= 0;
	public boolean destroyed 							= false;
	public boolean isBluetoothOn 						= false;
	/**
	 * -1 means no index has been set; accessSetCurrentIndex writes it.
	 */
	public int currentIndex								= -1;
	public long lastCommandTime 						= 0L;
	public boolean isForeground 						= false;
	public boolean repeatOn 							= false;
	public boolean autoPlay 							= false;
	public boolean appInitialized 						= false;
	/**
	 * Bit 1 marks the idle notification as shown and bit 2 the active one. updateIdleNotification,
	 * updateActiveNotification and cancelNotifications clear the bits.
	 */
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
	public ComponentName mediaButtonComponent 				= null;
	public RemoteControlController remoteControlController 			= null;
	public MediaSessionController mediaSessionController 		= null;
	public ChargingMonitor networkWatcher 				= null;
	public PowerBroadcastHandler powerReceiver 			= null;
	public RebootShutdownBroadcastHandler shutdownReceiver = null;
	public SettingsObserver settingsObserver 			= null;
	public AudioFocusController audioFocusController 				= null;
	/**
	 * Updated from each time report in updatePlaybackTime.
	 */
	public int bufferSize 								= 1000000;
	public String progressTimeText 						= new String("-");
	public PlaybackTime playbackTime 					= null;
	public String artworkKey 							= null;
	public long lastUpdateTime 							= 0L;
	public int artworkHash 								= 0;
	public Bitmap artwork 								= null;
	public Artwork artworkPayload 						= null;
	public long lastClickTime 							= 0L;
	/**
	 * The command that message 12 runs after a click delay. executeCommandDelayed sets it; 18
	 * marks a held headset or play/pause key that is seeking forward.
	 */
	public int clickCommand 							= 0;
	/**
	 * True between a key up and the next key down of the headset hook or play/pause key; a down
	 * with it false is an auto-repeat.
	 */
	public boolean keyReleased 							= true;
	/**
	 * The key code of the last key down, reset to 0 on every key up; together with pendingKeyCode
	 * it lets a long press act only once.
	 */
	public int lastKeyCode 								= 0;
	public int pendingKeyCode 							= 0;
	/**
	 * Engine lock bits handed to APPStart. Bit 8 is tested by isLockFlagSet, and
	 * accessMaskLockFlags and accessAddLockFlags clear or set bits in it.
	 */
	public int lockFlags 								= 0;
	public boolean mediaCanScan 						= false;
	public boolean compactWidgets 						= false;
	public long volumeTime 								= 0L;
	public boolean hasWidget 							= false;
	/**
	 * initialize adds AppConstants.OFFSET once; the sum is passed to APPStart as its second
	 * argument.
	 */
	public int notificationId 							= 3486;
	public PlaybackTracker sessionHelper 			= null;
	public boolean backgroundMode 						= false;
	public boolean coreRunning 							= false;
	public int orientation 								= 0;
	public WifiManager.WifiLock wifiLock 				= null;
	public PowerManager.WakeLock wakeLock 				= null;
	public int updateInterval 							= 300;
	public int audioSessionId 							= 0;
	public int lastKeyState 							= 0;
	/**
	 * queueCommand creates this vector when a command arrives before the engine route exists.
	 */
	public Vector<Integer> pendingCommands 				= null;
	public String encodedTag = new String(new int[] {'U'}, 0, 1) + new String(
			new int[] {'I'}, 0, 1)
			+ new String(new int[] {'V'}, 0, 1)
			+ new String(new int[] {'e'}, 0, 1)
			+ new String(new int[] {'r'}, 0, 1);
	/**
	 * Reset again in initialize. isRecentlyStarted treats the first 1500 ms after it as the
	 * start-up window.
	 */
	public long startMillis 							= NeutronMP.nowMillis();
	public RandomGenerator networkMonitor 				= new RandomGenerator(startMillis);
	public boolean isInitialized 						= false;
	/**
	 * Alpha 0x7f over black, so the colour is black at about half opacity.
	 */
	public int accentColor								= 0x7f000000;
	public int textColor								= Color.WHITE;
	public int secondaryTextColor						= -2433293;
	public int shadowColor								= 0x6f000000;
	public int backgroundColor							= Color.BLACK;
	public int stateMask 								= 0;
	public List<String> extraOptions 					= new ArrayList<String>();
	/**
	 * Kept by stopWithReason; stopIfIdle reuses it as its own reason and replaces 0 with 1.
	 */
	public int stopReason 								= 0;
	public int retryCount 								= 0;

	/**
	 * The static access* methods below are one-line bridges to instance members, so code that
	 * holds the service as a plain parameter can reach them. Each does exactly what the member it
	 * names does.
	 */
	public static ComponentName accessMediaButtonComponent(NeutronMPService self)
	{
		return self.mediaButtonComponent;
	}

	public static ServiceState accessServiceState(NeutronMPService self)
	{
		return self.serviceState;
	}

	public static void accessSendCommand(NeutronMPService self, int command)
	{
		self.sendCommandDefault(command);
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
	 * Form 15 replaces each widget's views with updateAppWidget. Any other form is applied with a
	 * partial update, which only exists from API 11, so below that level a partial update is
	 * skipped. A null manager or null views does nothing.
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
		if (NeutronMP.atLeastApi11()) partialWidgetUpdate(appWidgetManager, component, views, state);
	}

	public static void accessStopPlaybackSession(NeutronMPService self)
	{
		self.stopPlaybackSession();
	}

	/**
	 * partiallyUpdateAppWidget merges the given views into those already shown, so it relies on a
	 * full update (form 15) having been applied earlier. A component with no ids returned is
	 * skipped.
	 */
	@TargetApi(11)
	public static void partialWidgetUpdate(AppWidgetManager appWidgetManager, ComponentName component,
			RemoteViews views, int state)
	{
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
		if (appWidgetIds != null)
		{
			appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
		}
	}

	public static void accessUpdateVolumeLevel(NeutronMPService self, int volume, int maxVolume)
	{
		self.updateVolumeLevel(volume, maxVolume);
	}

	public static void accessUpdatePlaybackState(NeutronMPService self, boolean trackChanged, boolean stateChanged)
	{
		self.updatePlaybackState(trackChanged, stateChanged);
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
		// The base identity is the DeviceId setting or, when that is empty, the device name
		// followed by the CPU ABI.
		String id = NeutronMP.getSettingString("DeviceId");
		if (id.length() == 0)
		{
			id = Build.DEVICE + Build.CPU_ABI;
		}
		try
		{
			// The secure id comes from DeviceIdStore first. On a miss it is read from
			// Settings.Secure, upper-cased and saved, so later calls reuse the stored copy. Any
			// failure here leaves the identity without this suffix.
			String secureId = DeviceIdStore.load(context);
			if (secureId == null)
			{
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
			// The algorithm name comes from StringTable. If the digest cannot be built, the raw
			// identity is returned instead of hex.
			MessageDigest md = MessageDigest.getInstance(StringTable.digestAlgorithm());
			byte[] bytes = id.getBytes();
			md.update(bytes, 0, id.length());
			digest = md.digest();
		}
		catch (Throwable e)
		{
			return id;
		}
		StringBuilder builder = new StringBuilder();
		// Every byte becomes two hex digits: values up to 15 get a leading '0', so 0x0a becomes
		// "0a" and 0xff becomes "ff". The whole string is upper-cased at the end, giving for
		// example "0AFF" for those two bytes.
		for (int i = 0; i < digest.length; i++)
		{
			int value = digest[i] & 0xff;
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

	public static void accessStartOrStop(NeutronMPService self, boolean doStart, boolean play, CommandIntent command)
	{
		self.startOrStop(doStart, play, command);
	}

	/**
	 * Returns the value it stored, so callers can use the assignment as an expression.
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
		return self.audioFocusController;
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
	 * Only starts the service when no instance is registered with NeutronMP. With a running
	 * service the call does nothing, so the action is not delivered to it.
	 */
	public static void sendPlayOrIdle(Context context, boolean play)
	{
		if (NeutronMP.currentService() == null)
		{
			NeutronMP.startServiceCompat(context, play ? "com.ralbenex.mp.ACTION_PLAYER_PLAY" : "com.ralbenex.mp.ACTION_IDLE", true);
		}
	}

	/**
	 * ANDs the mask into lockFlags and returns the result; for example, mask ~8 on lockFlags 12
	 * leaves 4.
	 */
	public static int accessMaskLockFlags(NeutronMPService self, int mask)
	{
		return self.lockFlags = mask & self.lockFlags;
	}

	/**
	 * Like sendPlayOrIdle: the stop action is sent only by starting a service that is not yet
	 * running.
	 */
	public static void sendStop(Context context)
	{
		if (NeutronMP.currentService() == null)
		{
			NeutronMP.startServiceCompat(context, "com.ralbenex.mp.ACTION_PLAYER_STOP", true);
		}
	}

	/**
	 * ORs the mask into lockFlags; for example, 4 | 8 gives 12, after which isLockFlagSet reports
	 * true.
	 */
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
		// One partial wake lock at most: a second call while it is held does nothing.
		if (wakeLock != null) return;
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (powerManager == null) return;
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NeutronPlayback");
		if (wakeLock == null) return;
		// Not reference counted, so the single release in releaseWakeLock frees it however many
		// times acquire ran.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
	}

	public final boolean isLockFlagSet()
	{
		return (lockFlags & 8) == 8;
	}

	public void onExternalPower(final boolean connected)
	{
		// Runs on the service thread as message 30; the Runnable check in handleServiceMessage
		// runs it before any case for 30 is consulted.
		handler.obtainMessage(30, new Runnable()
		{
			@Override
			public void run()
			{
				NeutronMPService.this.onPowerStateChanged(connected);
			}
		}).sendToTarget();
	}

	// The headset hook and play/pause react to a second press within 550 ms
	public boolean handleMediaKey(int action, int keyCode, boolean longPress)
	{
		// Returns false once the service is destroyed, so the key is left to other handlers.
		if (!canHandleKeys()) return false;
		// A long press while the service state is disabled is consumed without any action.
		if (longPress && !getServiceState().isEnabled()) return true;
		// The first headset hook press (lastKeyCode still differs) is not taken when the
		// MediaButton setting is off; false lets other receivers handle it.
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK && keyCode != lastKeyCode && ignoresHeadsetHook(this)) return false;

		if (action == KeyEvent.ACTION_DOWN)
		{
			// A long-press down acts once. The first one finds pendingKeyCode 0 (cleared by the
			// plain down before it), records the key and runs the case. Every later long-press
			// down of the same key finds lastKeyCode equal to pendingKeyCode and is consumed.
			if (longPress)
			{
				if (lastKeyCode == pendingKeyCode) return true;
				pendingKeyCode = keyCode;
			}
			else pendingKeyCode = 0;

			switch (keyCode)
			{
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					// keyReleased is cleared on every down of these keys and set again only on their
					// key up. A second down without a release is auto-repeat and starts seeking
					// forward instead of counting as a click.
					if (keyReleased)
					{
						long now = NeutronMP.nowMillis();
						long delta = now - lastClickTime;
						// Successive presses within 550 ms step the pending command. The first
						// press schedules 4 after 700 ms, a second press replaces it with 2 after
						// 700 ms, and a third runs 3 at once. For example, presses at 0, 300 and
						// 600 ms run command 3 at 600 ms, while a single press runs 4 at 700 ms.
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
						// The pending click is cancelled so that the held key only seeks; the up
						// branch sees clickCommand 18 and ends the seek.
						handler.removeMessages(12);
						clickCommand = 18;
						sendKeyCommand(18, 1);
					}
					keyReleased = false;
					break;
				// Forward keys pair with command 18 and backward keys with 19. The second argument
				// is 1 on press and 0 on release, so every held seek is ended in the up branch.
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					executeCommand(1);
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					executeCommand(0);
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					// Sends command 0 with value 0, the same engine call that ACTION_PLAYER_STOP
					// makes.
					sendKeyCommand(0, 0);
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					// A short press skips after 500 ms through message 12. A long-press down
					// arriving within that time removes message 12, so the skip is replaced by a
					// seek. executeCommandDelayed also sets clickCommand to 2, which a following
					// headset double press would see.
					if (!longPress)
					{
						executeCommandDelayed(2, 500);
						break;
					}
					handler.removeMessages(12);
					sendKeyCommand(18, 1);
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					if (!longPress)
					{
						executeCommandDelayed(3, 500);
						break;
					}
					handler.removeMessages(12);
					sendKeyCommand(19, 1);
					break;
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					// A short rewind press sends command 17 after the same 500 ms delay, so a long
					// press can still turn it into a backward seek.
					if (!longPress)
					{
						executeCommandDelayed(17, 500);
						break;
					}
					handler.removeMessages(12);
					sendKeyCommand(19, 1);
					break;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
				case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
					sendKeyCommand(18, 1);
					break;
				case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
				case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
					sendKeyCommand(19, 1);
					break;
				default:
					break;
			}
			// Recorded for every key down, including keys none of the cases handle.
			lastKeyCode = keyCode;
		}
		else
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					// A held press seeks forward (clickCommand 18) until it is released.
					if (clickCommand == 18)
						sendKeyCommand(18, 0);
					keyReleased = true;
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
				case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
					sendKeyCommand(18, 0);
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				case KeyEvent.KEYCODE_MEDIA_REWIND:
				case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
				case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
					sendKeyCommand(19, 0);
					break;
				default:
					break;
			}
			// Both markers are cleared on any key up, so the next long press of any key is acted
			// on again.
			lastKeyCode = 0;
			pendingKeyCode = 0;
		}
		return true;
	}

	public void postWifiState(boolean state)
	{
		Handler h = handler;
		if (h == null) return;
		// Only the newest state is delivered: a pending message 39 that has not run yet is
		// replaced.
		h.removeMessages(39);
		handler.obtainMessage(39, state?1:0, 0).sendToTarget();
	}

	//--------------------------------------------- PLAYER STATES AND EVENTS --------------------//
	public void stopIfIdle()
	{
		// The service stops only when it is active, the engine is not ready and no activity is
		// attached. It also stays when the engine route is down while backgroundMode is set. The
		// stop reason is the last stored one, or 1 if none was stored.
		if (active == false) return;
		if (isReady() == false && getActiveCore() == null)
		{
			if (!isRunning() && backgroundMode) return;
			int reason = stopReason;
			stopWithReason(reason == 0 ? 1 : reason);
		}
	}

	public final void initialize()
	{
		// The lock and binder come first, because getActiveCore and onBind depend on them.
		lock = new Object();
		binder = new LocalBinder();
		enabledMessages = new HashSet<Integer>();
		serviceState = new ServiceState();
		destroyed = false;
		startMillis = NeutronMP.nowMillis();
		// Adding the offset is not idempotent: each call of initialize would add it again, and
		// onCreate calls it once.
		notificationId += AppConstants.OFFSET;
		// The handler thread must exist before registerReceivers, because the settings observer is
		// built on its handler.
		setupHandlerThread();
		registerReceivers();
		loadSettings();
	}

	public final boolean isMediaBrowserConnected()
	{
		// Below API 21 there is no media browser, so this reports false.
		if (NeutronMP.atLeastApi21()) return isMediaBrowserConnected(this);
		return false;
	}

	public void postStatusText(String text)
	{
		// Delivered as message 20, which handleServiceMessage shows as a toast. There is no null
		// check, so the handler thread must still be running.
		handler.obtainMessage(20, text).sendToTarget();
	}

	@TargetApi(8)
	public void registerMediaButton()
	{
		if (NeutronMP.atLeastApi8() == false) return;
		// A non-null mediaButtonComponent means the receiver is already registered.
		// unregisterMediaButton clears it, so a new registration can happen afterwards.
		if (this.mediaButtonComponent != null) return;
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		if (am == null) return;
		mediaButtonComponent = new ComponentName(this.getApplicationContext(), NeutronMPMediaButtonHandler.class);
		if (mediaButtonComponent == null) return;
		am.registerMediaButtonEventReceiver(mediaButtonComponent);
	}

	/**
	 * Each call pushes the check back: stopIfIdle runs one second after the last call.
	 */
	public void scheduleDelayedStop()
	{
		if (handler == null)
		{
			return;
		}

		handler.removeMessages(37);
		handler.sendEmptyMessageDelayed(37, 1000L);
	}

	@TargetApi(8)
	public void unregisterMediaButton()
	{
		if (NeutronMP.atLeastApi8() == false) return;
		if (this.mediaButtonComponent == null) return;
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		if (am == null) return;
		am.unregisterMediaButtonEventReceiver(mediaButtonComponent);
		mediaButtonComponent = null;
	}

	public final void acquireWifiLock()
	{
		if (this.wifiLock != null) return;
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) return;
		// From API 12 the high-performance Wi-Fi mode is used; below it, the full mode.
		this.wifiLock = wifiManager.createWifiLock(
				NeutronMP.atLeastApi12() ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "NeutronStreaming" );
		if (this.wifiLock == null) return;
		// Like the wake lock, not reference counted, so one release in releaseWifiLock frees it.
		this.wifiLock.setReferenceCounted(false);
		this.wifiLock.acquire();
	}

	public boolean supportsPartialWidgetUpdate()
	{
		return NeutronMP.atLeastApi11();
	}

	public void postArtwork(String key, byte[] data)
	{
		Artwork item = new Artwork();
		item.key = key;
		item.imageBytes = data;
		// Goes out as message 5 after 100 ms. A newer cover posted within that time replaces the
		// pending one, so only the last reaches setCoverData.
		sendDelayedObject(5, item, 100);
	}

	@TargetApi(21)
	public void toggleMediaBrowser()
	{
		if (NeutronMP.atLeastApi21() == false) return;
		// An existing session gets fresh metadata and the browser service is told its root
		// changed. Without a session one is created, dropped again if creation fails, and the
		// browser service is given the session token.
		MediaSessionController controller = mediaSessionController;
		if (controller != null)
		{
			controller.refresh();
			NeutronMPMediaBrowserService service = NeutronMPMediaBrowserService.getInstance();
			if (service != null) service.notifyRootChanged();
		}
		else
		{
			mediaSessionController = new MediaSessionController();
			if (mediaSessionController.create() == false) mediaSessionController = null;
			NeutronMPMediaBrowserService service = NeutronMPMediaBrowserService.getInstance();
			if (service != null) service.updateSessionToken(this);
		}
	}

	public final void scheduleRenew(boolean buttons, boolean colors)
	{
		if (buttons)
		{
			// Message 33 re-registers or unregisters the media button receiver and message 35
			// updates the notifications; each is coalesced to one run 100 ms after the last
			// request.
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
		if (NeutronMP.atLeastApi21() == false) return;
		MediaSessionController controller = mediaSessionController;
		if (controller != null)
		{
			// With full false, the session is only set inactive and the controller kept, so a
			// later create reuses it. With full true, it is released and dropped.
			controller.release(full);
			if (full) mediaSessionController = null;
		}
	}

    public LightSensorListener scrobbler;
    public ServiceSettings settings;
    public PlaybackEngine playbackEngine;
    public int lastWrittenVolume = 0;
    public int flags = 0;
    public ExternalAppHandler dispatcher = null;
    public long lastEffectTime = 0L;
    public long lastLogTime = 0L;
    public boolean autoPlayPending = false;
    public int artworkSize = 300;
    public int errorCount = 0;
    public int connectionCount = 0;
    public Vector<Integer> pendingQueue = null;
    public RandomGenerator eventQueue = new RandomGenerator(startMillis);
    public boolean connected = false;
    public int loopMode = 0;

    public final void updateNotifications() {
        // Each call only acts on a notification whose bit in notificationMask is set: it deletes
        // that channel if needed and clears the bit.
        updateIdleNotification();
        updateActiveNotification();
    }

    public final boolean hasValidTime() {
        // Valid only with non-negative totals, engine flag 8 clear, and a nonzero position or
        // remaining time.
        return !hasInvalidTime() && !hasFlag8() &&
            (this.playbackTime.startTime != 0 || this.playbackTime.endTime != 0);
    }

    public void postPlaybackInfo(int hours, int minutes, int seconds, int totalHours, int totalMinutes,
                                 int totalSeconds, int state, long startTime, long endTime) {
        try {
            PlaybackTime run = new PlaybackTime();
            run.hours = hours;
            run.minutes = minutes;
            run.seconds = seconds;
            run.totalHours = totalHours;
            run.totalMinutes = totalMinutes;
            run.totalSeconds = totalSeconds;
            run.state = state;
            run.startTime = startTime;
            run.endTime = endTime;
            // Sent as message 4. A null handler throws inside the try, and the error is only
            // printed.
            this.handler.obtainMessage(4, run).sendToTarget();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    @TargetApi(value = 14)
    public void startRemoteControlClient() {
        if (!NeutronMP.atLeastApi14()) {
            return;
        }
        // At most one client. When start fails because no client could be built, the field goes
        // back to null so that a later call tries again.
        if (this.remoteControlController != null) {
            return;
        }

        this.remoteControlController = new RemoteControlController();
        if (!this.remoteControlController.start()) {
            this.remoteControlController = null;
        }
    }

    public void sendToCore(Message m) {
        NeutronMPCore core = getActiveCore();
        // The message is retargeted to the activity's own handler. With no activity or handler, it
        // is not sent.
        if (core != null && core.handler != null) {
            m.setTarget(core.handler);
            m.sendToTarget();
        }
    }

    @TargetApi(value = 14)
    public void stopRemoteControlClient() {
        if (!NeutronMP.atLeastApi14()) {
            return;
        }
        if (this.remoteControlController != null) {
            this.remoteControlController.release();
            this.remoteControlController = null;
        }
    }

    public final void stopSession() {
        if (this.dispatcher == null) return;
        // An enabled dispatcher restarts the playback session. Otherwise it is told to init
        // asynchronously and then dropped, so hasExternalApp turns false.
        if (this.dispatcher.isEnabled()) {
            this.resumeSession();
        } else {
            this.dispatcher.initAsync();
            this.dispatcher = null;
        }
    }

    public boolean isFlag4Set() {
        return (flags & 4) == 4;
    }

    public void postTimedCall(final long value, final int cmd) {
        // Message 36 carries the Runnable; it ends in sendCommand(cmd, 0, value) on the service
        // thread.
        this.handler.obtainMessage(36, new Runnable() {
            @Override
            public void run() {
                dispatchTimedCall(NeutronMPService.this, value, cmd);
            }
        }).sendToTarget();
    }

    public final void setMessageEnabled(int msg, boolean enabled) {
        if (enabled) {
            // A set, so enabling an id twice is harmless and one disable removes it.
            this.enabledMessages.add(msg);
        } else {
            this.enabledMessages.remove(msg);
        }
    }

    public final void sendDelayedMessage(int what, int arg1, int arg2, int delay) {
        if (this.handler == null) {
            return;
        }
        // Any pending message with the same number is removed first, so within the delay only the
        // last call's arguments arrive.
        this.handler.removeMessages(what);
        this.handler.sendMessageDelayed(this.handler.obtainMessage(what, arg1, arg2), delay);
    }

    public final boolean updateArtwork() {
        int hash = 0;
        // Without image bytes, a change means a missing or different key from the last one shown.
        boolean changed = this.artworkKey == null || this.artworkPayload.key == null
                || !this.artworkKey.equals(this.artworkPayload.key);
        if (this.artworkPayload.imageBytes != null) {
            // With bytes, the key test is replaced. A different fingerprint or a different current
            // track counts as changed, so the same image sent for the next track is still applied.
            // lastUpdateTime holds the track id of the last applied cover.
            hash = computeHash(this.artworkPayload.imageBytes);
            changed = this.artworkHash != hash
                    || this.lastUpdateTime != this.currentTrackId;
        }
        if (changed) {
            // The old bitmap is dropped first, so a failed decode leaves no image rather than the
            // previous one.
            if (this.artwork != null) {
                this.artwork = null;
            }

            this.artworkKey = this.artworkPayload.key;
            this.lastUpdateTime = this.currentTrackId;
            this.artworkHash = hash;
            byte[] bytes = this.artworkPayload.imageBytes;
            // An empty payload falls back to decoding the file named by the key. An empty key or
            // "LOGO" leaves artwork null. The image is decoded to a square of artworkSize.
            if (bytes == null || bytes.length == 0) {
                if (this.artworkKey != null && this.artworkKey.length() != 0
                        && !this.artworkKey.equals("LOGO")) {
                    this.artwork = ImageLoader.decodePath(this.artworkKey,
                            this.artworkSize, this.artworkSize);
                }
            } else {
                this.artwork = ImageLoader.decodeBytes(bytes, this.artworkSize, this.artworkSize);
            }

            // The bytes are freed after decoding, so a repeated call with the same payload
            // compares by key only.
            this.artworkPayload.imageBytes = null;
            return true;
        }

        return false;
    }

    public final void updateIdleNotification() {
        // Only when bit 1 marks the idle notification as shown; its channel is deleted if needed
        // and the bit cleared.
        if (!isIdleNotificationShown()) {
            return;
        }
        NotificationHelper.deleteChannelIfNeeded(this, "com.ralbenex.mp.ntf_idle");

        notificationMask &= ~1;
    }

    public boolean hasInvalidTime() {
        // A negative total part marks the time as unusable: hasValidTime turns false and
        // formatPlaybackTime returns null.
        return this.playbackTime.totalSeconds < 0 || this.playbackTime.totalMinutes < 0
                || this.playbackTime.totalHours < 0;
    }

    public void postTrackInfo(final int state, final long id, final String album, final String artist, final String title, final String path,
                       final long position, final long remaining, final int trackNumber, final int trackCount) {
        // Message 3 carries the Runnable. dispatchTrackInfo then maps the fields onto
        // updateTrack's order on the service thread.
        this.handler.obtainMessage(3, new Runnable() {
            @Override
            public void run() {
                dispatchTrackInfo(NeutronMPService.this, state, id, album, artist, title,
                        path, position, remaining, trackNumber, trackCount);
            }
        }).sendToTarget();
    }

    public final void restartIfNeeded() {
        // While the engine runs, it is marked as not running in the foreground and the time text
        // is rebuilt (message 32).
        if (isRunning()) {
            this.markStopped();
            this.scheduleTimeUpdate();
        }
    }

    public final void sendDelayedObject(int what, Object obj, int delay) {
        if (handler == null) {
            return;
        }

        // Replaces any pending message of the same number, so within the delay only the last
        // object is delivered.
        handler.removeMessages(what);
        handler.sendMessageDelayed(handler.obtainMessage(what, obj), delay);
    }

    public final void updateVolumeLevel(int volume, int maxVolume) {
        // The result is in hundredths of a percent, for example 30 of 120 gives 2500. A maxVolume of 0
        // throws ArithmeticException, and volume above 214748 overflows int before the division.
        this.volumeLevel = volume * 10000 / maxVolume;
    }

    public final void updateActiveNotification() {
        // The active counterpart of updateIdleNotification, acting on bit 2.
        if (!isActiveNotificationShown()) {
            return;
        }
        NotificationHelper.deleteChannelIfNeeded(this, "com.ralbenex.mp.ntf_active");

        this.notificationMask &= ~2;
    }

    public final boolean isServiceEnabled() {
        return isServiceEnabled(this);
    }

    public void sendMessage(int what) {
        // Goes to the activity's handler through sendToCore, not to the service handler. Without
        // an attached activity the message is not sent.
        Message msg = Message.obtain();
        if (msg == null) {
            return;
        }
        msg.what = what;
        sendToCore(msg);
    }

    public final void sendProximitySensorState() {
        // Engine command 25 with value 11, and 1 or 0 as the long value depending on whether a
        // proximity sensor exists.
        this.sendCommand(25, 11, LightSensorListener.isAvailable(this) ? 1L : 0L);
    }

    @SuppressLint(value = "InlinedApi")
    public void toggleAudioEffectSession() {
        if (!NeutronMP.atLeastApi9()) {
            return;
        }

        // Keeps at least two seconds between effect broadcasts by sleeping on the calling thread.
        // For example, a call 500 ms after the last broadcast sleeps 1500 ms first. A non-positive
        // gap, such as a clock set back, does not sleep.
        long currentTime = NeutronMP.nowMillis();
        long delta = currentTime - this.lastEffectTime;
        if (delta > 0 && delta < 2000) {
            try {
                Thread.sleep(2000 - delta);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The effect session is opened only while the service is inactive and hardware effects are
        // on; in every other case it is closed.
        int open = !this.active && settings.isAudioEffectsEnabled() ? 1 : 0;
        this.audioSessionId = this.getAudioSession();
        // With no audio session id nothing is broadcast. After a close the id is reset to 0, so a
        // second close sends nothing.
        if (this.audioSessionId != 0) {
            Intent intent = new Intent(open == 1
                        ? "android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION"
                        : "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
            intent.putExtra("android.media.extra.AUDIO_SESSION", this.audioSessionId);
            intent.putExtra("android.media.extra.PACKAGE_NAME", this.getPackageName());
            intent.putExtra("android.media.extra.CONTENT_TYPE", AudioEffect.CONTENT_TYPE_MUSIC);
            this.sendBroadcast(intent);
            this.lastEffectTime = NeutronMP.nowMillis();
            if (open == 0) {
                this.audioSessionId = 0;
            }
        }

    }

    public final void releaseWakeLock() {
        if (this.wakeLock == null) {
            return;
        }
        this.wakeLock.release();
        this.wakeLock = null;
    }

    public boolean isHwDeviceChange(String channel) {
        if (channel.equals("HW_DEVICE_CHANGED")) {
            return true;
        }

        return false;
    }

    public void sendMessageWithObject(int what, Object arg) {
        // Like sendMessage(int), this goes to the activity. startCore uses number 8 to hand it an
        // error text.
        Message msg = Message.obtain();
        if (msg == null) {
            return;
        }
        msg.what = what;
        msg.obj = arg;
        sendToCore(msg);
    }

    public final void updateHFeedbackSetting() {
        // Stored without an immediate write (false), unlike Loop and Shuffle.
        postSetting("DeviceHFeedback", NeutronMP.isHapticFeedbackEnabled(this) ? "1" : "0", false);
    }

    public final void updateEffectState() {
        // From API 21 the media session republishes its metadata; from 14 to 20 the
        // RemoteControlClient does; below 14 nothing happens.
        if (!NeutronMP.atLeastApi21()) {
            if (!NeutronMP.atLeastApi14() || this.remoteControlController == null) {
                return;
            }
            this.remoteControlController.refresh();
        } else {
            if (this.mediaSessionController == null) return;
            this.mediaSessionController.refresh();
        }
    }

    public final void releaseWifiLock() {
        if (this.wifiLock == null) {
            return;
        }
        this.wifiLock.release();
        this.wifiLock = null;
    }

    public boolean isPlayerActive() {
        // From API 21 with a session, active means the session has a token. Otherwise a registered
        // media button receiver counts as active.
        if (NeutronMP.atLeastApi21() && this.mediaSessionController != null) {
            return this.mediaSessionController.isActive();
        }
        return this.mediaButtonHandler != null;
    }

    public void sendCoreCommand(int cmd) {
        // Calls the activity directly on the caller's thread. startCore sends 90 before APPStart
        // and 100 after it.
        NeutronMPCore core = getActiveCore();
        if (core == null) return;
        core.handleCommand(cmd);
    }

    public final void updateDisplay() {
        // With engine flag 8 clear, the focus controller asks for focus again. requestFocus
        // returns at once while focus is already held.
        if (hasFlag8()) {
            return;
        }
        if (this.audioFocusController != null) {
            this.audioFocusController.update(this);
        }
    }

    public final void setLoop(boolean enabled) {
        this.repeatOn = enabled;
        // Written immediately (true), so the setting store is updated before the call returns.
        this.postSetting("Loop", this.repeatOn ? "1" : "0", true);
    }

    public final void updatePlaybackState() {
        boolean playing = isPlaying();
        // The service runs in the foreground with the active notification while playing, or while
        // autoPlay is set with loopMode 0. It also stays in the foreground, with the idle
        // notification, while the engine runs with a loop mode set or while bound. For example, a
        // bound service that is stopped gets the idle notification.
        boolean shouldRun = playing || autoPlay && loopMode == 0;
        boolean shouldStay = shouldRun || loopMode != 0 && isRunning();

        if (shouldRun || shouldStay || isBound || autoPlay) {
            this.initRemoteControl();

            try {
                if (shouldRun) {
                    // coreRunning records whether the foreground start succeeded; isReady requires
                    // it.
                    this.coreRunning = this.startPrimary();
                } else {
                    this.coreRunning = this.startFallback();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                this.coreRunning = false;
                this.scheduleTimeUpdate();
            }
        } else if (this.active) {
            this.stopForegroundMode();
        }
    }

    public boolean startCore(boolean showError, boolean playImmediately, CommandIntent cmd) {
        FileUtil.getInstance().init(this);
        // Without installed assets the activity gets an error text (message 8) and no engine start
        // is attempted.
        AssetInstaller info = AssetInstaller.create(this);
        if (info == null) {
            sendMessageWithObject(8,
                "Neutron failed to locate assets on your device. Please check if device has enough free storage space, otherwise please report to the technical support.");
            return false;
        }

        // The activity is told the engine start begins (90); it gets 100 once APPStart has
        // returned.
        this.sendCoreCommand(90);
        String packageId = this.appendPlaylistInfo(info.baseDir);
        // From API 21 the granted storage paths go to the engine as one semicolon-joined string;
        // below that, null.
        String externalEncoded = NeutronMP.atLeastApi21()
                ? NeutronMP.joinWithSemicolons(FileUtil.getInstance().getGrantedPaths(this)) : null;
        // Standalone means no activity is attached at this moment.
        this.appInitialized = isStandalone();
        this.mediaIdentifier = new String(NeutronMP.PACKAGE);
        // Settings are created and state and volume are reset before loadPreferences reads the
        // stored values, so APPStart sees fresh fields.
        this.initSettings();
        this.resetState();
        this.readVolume();
        this.loadPreferences();

        // The top bit asks for the wake flag only when lockFlags is nonzero and either no error UI
        // is shown or playback starts at once. For example, lockFlags 8 with showError true and
        // playImmediately false passes 8; with playImmediately true it passes 8 | 0x80000000.
        boolean wakeRequired = this.lockFlags != 0
                && (!showError || playImmediately);
        int flags = this.lockFlags | (wakeRequired ? Integer.MIN_VALUE : 0);
        // A start caused by ACTION_IDLE sets bit 8 of the audio flags: 0x102 for idle, 0x002
        // otherwise.
        int idle = cmd != null && cmd.action.equals("com.ralbenex.mp.ACTION_IDLE") ? 1 : 0;
        int audioFlags = idle << 8 | 2;

        // The third argument packs targetSdkVersion in the high 16 bits and the version code in
        // the low ones; for example, 33 and 120 give 0x00210078.
        int result = NeutronMP.APPStart(this,
                notificationId,
                getApplicationInfo().targetSdkVersion << 16 | getAppVersionCode(),
                flags,
                audioFlags,
                info.storageRoot,
                info.homeDir,
                info.appDir,
                info.cacheDir,
                packageId,
                info.libDir,
                externalEncoded,
                getStoragePath(),
                getInstallSource(),
                NeutronMP.getDeviceInfo(),
                getLocaleString());
        this.sendCoreCommand(100);
        // Only a result of exactly 1 marks the engine as running. Any other value is reported to
        // the activity in hex, and the start fails.
        this.hasAudioRoute = result == 1;
        if (!this.hasAudioRoute) {
            sendMessageWithObject(8, "Neutron core failed to start. Please try again. If this error appears again please report to the developer {developer@mail.example} along with device model and error: "
                    + Integer.toHexString(result));
            return false;
        }

        if (showError) {
            // The engine first hears the UI is hidden. Message 31 five seconds later sends the
            // real visibility.
            NeutronMP.UIOnVisible(false, false, false);
            this.handler.sendEmptyMessageDelayed(31, 5000L);
        }

        // Receivers and watchers are registered only after the route exists, because their
        // handlers send commands that queueCommand drops while hasAudioRoute is false.
        this.loadState();
        this.sendProximitySensorState();
        this.updateHFeedbackSetting();
        this.updateAudioConfig();
        this.updateOutputMode();
        this.registerMediaReceiver();
        this.registerA2dpReceiver();
        this.registerPowerReceiver();
        this.registerNetworkReceiver();
        this.registerScreenReceiver();
        this.registerHeadsetReceiver();
        this.registerMediaButtons();
        this.createAudioFocusController();
        this.registerPhoneListener();
        this.registerDockReceiver();
        this.registerSettingsObserver();
        this.initMediaSession();
        this.initWidgets();
        this.initNotifications();
        this.registerPackageReceiver();
        this.restoreState();

        // A start that shows the error UI without playing sends command 0 to the engine.
        if (showError && !playImmediately) {
            this.sendCommandDefault(0);
        }

        // onStarted sets isBound and runs updatePlaybackState, which puts the service into the
        // foreground.
        this.onStarted();
        this.notifyStarted();
        this.finishStart();
        return true;
    }

    public boolean hasMediaSession() {
        return this.mediaSessionController != null;
    }

    public void postAsync(final Object args, final boolean flag) {
        // Message 44 carries the Runnable. dispatchAsync then posts the object as message 4, and
        // both of postObject's branches end in sendDelayedObject with 100 ms.
        this.handler.obtainMessage(44, new Runnable() {
            @Override
            public void run() {
                dispatchAsync(NeutronMPService.this, args, flag);
            }
        }).sendToTarget();
    }

    public final void clearPendingUpdate(boolean updateState) {
        // Does nothing unless autoPlay is set. When it clears autoPlay and updateState is true,
        // the time text is rebuilt.
        if (!autoPlay) {
            return;
        }

        autoPlay = false;
        if (updateState) {
            scheduleTimeUpdate();
        }
    }

    public final void setShuffle(boolean enabled) {
        this.shuffle = enabled;
        // Written immediately, like setLoop.
        this.postSetting("Shuffle", this.shuffle ? "1" : "0", true);
    }

    public final void renameNotificationChannels() {
        if (isIdleNotificationShown()) {
            NotificationHelper.updateChannelIfNeeded(this, "com.ralbenex.mp.ntf_idle", this.hasAudioRoute);
        }
        if (isActiveNotificationShown()) {
            NotificationHelper.updateChannelIfNeeded(this, "com.ralbenex.mp.ntf_active", this.hasAudioRoute);
        }
    }

    public int callIntMethod(String name) {
        // Returns the Integer result of the reflective call, or -1 when there is no method or the
        // call throws.
        if (startForegroundMethod == null) {
            return -1;
        }
        try {
            return (Integer) startForegroundMethod.invoke(this, name);
        } catch (Throwable throwable) {
            return -1;
        }
    }

    public boolean isFlag2Set() {
        return (flags & 2) == 2;
    }

    public void postSettingChange(final boolean flag, final int cmd, final int value) {
        // Message 6 carries the Runnable; applySetting sends the command with 1 or 0 as its long
        // value.
        this.handler.obtainMessage(6, new Runnable() {
            @Override
            public void run() {
                applySetting(flag, cmd, value);
            }
        }).sendToTarget();
    }

    public void sendCommandDefault(int v) {
        this.sendCommand(v, 0);
    }

    public void setCore(NeutronMPCore core) {
        // Setting the same activity again changes nothing. A different one replaces the reference,
        // and null just clears it.
        synchronized (this.lock) {
            if (this.coreRef != null) {
                if (this.coreRef.get() == core) {
                    return;
                }

                this.coreRef.clear();
                this.coreRef = null;
            }
            if (core != null) {
                this.coreRef = new WeakReference<NeutronMPCore>(core);
            }
        }
    }

    public final void sendModeState(boolean a, boolean b) {
        // Only b affects the state: it sets bit 2. The volume level travels as the int and the
        // state as the long value of command 12.
        int state = 0;
        if (b) {
            state |= 2;
        }
        this.sendCommand(12, volumeLevel, state);
    }

    public final void resumeIfNeeded() {
        // While not destroyed, the state is reset, the engine marked as not in the foreground, and
        // the idle notification started. A connected browser service then gets the session
        // refreshed or created.
        if (this.isServiceEnabled()) {
            this.resetState();
            this.markStopped();
            this.startFallback();
        }

        if (NeutronMP.atLeastApi21() && NeutronMPMediaBrowserService.getInstance() != null) {
            this.toggleMediaBrowser();
        }
    }

    public final boolean isChannelEnabled(String channel) {
        // Channels exist only from API 26; below that every channel counts as enabled.
        if (NeutronMP.atLeastApi26()) {
            return this.isChannelImportant(channel);
        } else {
            return true;
        }
    }

    public void sendDelayedFlag(int id, boolean enabled) {
        // Only while connected (set in startUp, cleared in cleanUp). Message 16 records whether a
        // widget kind is placed and recomputes hasWidget.
        if (this.handler != null && connected) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(16, id, enabled ? 1 : 0), 100L);
        }

    }

    public void sendCommandWithValue(int cmd, int v) {
        // The value is passed on as the delay in milliseconds, not as a command argument. For
        // example, ACTION_SEARCH's 250 sends command 16 with 0 after 250 ms.
        this.sendStateValue(cmd, 0, v);
    }

    public final void showToast(String text) {
        showToast(this, text);
    }

    public final void releaseLocks() {
        // Despite the name, the wake lock is acquired unless the service is active and no call is
        // in progress; only that case releases it.
        if (this.active && !this.inCall) {
            this.releaseWakeLock();
        } else {
            this.acquireWakeLock();
        }

    }

    public void notifyMetaChanged(boolean updateTime) {
        // Broadcasts only with the AVRCP setting on. With updateTime, a play-state broadcast
        // follows the meta change.
        if (!settings.isMetaBroadcastEnabled()) {
            return;
        }

        this.broadcastAction("com.android.music.metachanged", true);
        if (updateTime) {
            this.broadcastPlayState();
        }
    }

    @TargetApi(value = 26)
    public final boolean isChannelImportant(String channel) {
        try {
            NotificationManager manager = this.getSystemService(NotificationManager.class);
            if (manager != null) {
                NotificationChannel notificationChannel = manager.getNotificationChannel(channel);
                if (notificationChannel != null) {
                    // A channel the user set to no importance counts as blocked. A missing
                    // channel, a missing manager or an error all count as enabled.
                    return notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return true;
    }

    public final void requestDelayedUpdate(boolean updateTime) {
        // Only while the engine is not running; message 41 then updates the notifications after
        // 100 ms.
        if (updateTime && !this.isRunning()) {
            this.scheduleMessage(41);
        }
    }

    public void sendCommand(int cmd, int v) {
        this.sendCommand(cmd, v, 0L);
    }

    @SuppressLint(value = "InlinedApi")
    public void registerA2dpReceiver() {
        // Registered once. The three actions cover the old sink broadcasts and the profile
        // connection broadcast, which A2DPHeadsetBroadcastsHandler reads with matching extras.
        if (this.a2dpReceiver == null) {
            IntentFilter filter = new IntentFilter("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
            filter.addAction("android.bluetooth.a2dp.intent.action.SINK_STATE_CHANGED");
            filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");

            this.a2dpReceiver = new A2DPHeadsetBroadcastsHandler();
            this.registerReceiver(this.a2dpReceiver, filter);
        }
    }

    public final void applyPlayerSettings() {
        // Applies the display mode setting (getServiceMode returns the forced display mode).
        ServiceGate.apply(this, settings.getServiceMode());
    }

    public String getInstallSource() {
        String source = "NONE";
        // "APP_STORE" when isStoreInstall matches the installer package, otherwise "NONE"; the
        // value goes to APPStart.
        if (isStoreInstall(this)) source = "APP_STORE";
        return source;
    }

    public final boolean isIdleNotificationShown() {
        return (this.notificationMask & 1) == 1;
    }

    public final void setStartedState(boolean started) {
        initialized = started;

        // On start, the foreground is left when no track is loaded, the pending stop and loop mode
        // are cleared, and a running engine is marked as not in the foreground. On end, the
        // service may stop, may refresh its foreground state, and rechecks the widgets.
        if (started) {
            if (!hasActiveTrack()) {
                stopForegroundMode();
            }
            resetPlaybackIndex();
            restartIfNeeded();
        } else {
            stopIfIdle();
            if (!coreRunning) {
                updatePlaybackState();
            }
            refreshWidgets();
        }
    }

    public void sendStateValue(int what, int arg, int delay) {
        // The third argument is a delay in milliseconds; the command itself goes out with 0 as its
        // long value.
        postDelayedCommand(what, arg, 0L, delay);
    }

    public void createAudioFocusController() {
        if (this.audioFocusController != null) {
            return;
        }

        // Created only when the AudioFocus setting is on. A failed register drops it again. No
        // focus is requested here; updateDisplay does that.
        if (!settings.isAudioFocusEnabled()) {
            return;
        }

        this.audioFocusController = new AudioFocusController();
        if (!this.audioFocusController.register(this)) {
            this.audioFocusController = null;
        }
    }

    public final void updateTimeText() {
        if (this.playbackTime != null) {
            if (this.hasValidTime()) {
                // The time display mode is the PbTimer setting. Mode 1 puts the total parts first,
                // mode 2 shows the clock parts and then the duration from formatPlaybackTime, and
                // any other mode shows the clock parts first.
                int timeMode = settings.getTimeDisplayMode();
                // The short form is used only when both hour parts are 0. For example, clock
                // 0:01:05 with totals 0:03:40 gives "01:05 / 03:40" by default and "03:40 / 01:05"
                // in mode 1.
                if (this.playbackTime.hours == 0 && this.playbackTime.totalHours == 0) {
                    if (timeMode == 1) {
                        this.progressTimeText = String.format(Locale.US,
                                "%02d:%02d / %02d:%02d",
                                this.playbackTime.totalMinutes, this.playbackTime.totalSeconds,
                                this.playbackTime.minutes, this.playbackTime.seconds);
                    } else if (timeMode == 2) {
                        this.progressTimeText = String.format(Locale.US,
                                "%02d:%02d / ", this.playbackTime.minutes, this.playbackTime.seconds);
                        this.progressTimeText = this.progressTimeText + this.formatPlaybackTime();
                    } else {
                        this.progressTimeText = String.format(Locale.US,
                                "%02d:%02d / %02d:%02d",
                                this.playbackTime.minutes, this.playbackTime.seconds,
                                this.playbackTime.totalMinutes, this.playbackTime.totalSeconds);
                    }
                } else if (timeMode == 1) {
                    this.progressTimeText = String.format(Locale.US,
                                "%02d:%02d:%02d / %02d:%02d:%02d",
                                this.playbackTime.totalHours, this.playbackTime.totalMinutes,
                                this.playbackTime.totalSeconds, this.playbackTime.hours,
                                this.playbackTime.minutes, this.playbackTime.seconds);
                } else if (timeMode == 2) {
                    this.progressTimeText = String.format(Locale.US, "%02d:%02d:%02d / ",
                                this.playbackTime.hours, this.playbackTime.minutes, this.playbackTime.seconds);
                    this.progressTimeText = this.progressTimeText + this.formatPlaybackTime();
                } else {
                    this.progressTimeText = String.format(Locale.US,
                        "%02d:%02d:%02d / %02d:%02d:%02d",
                        this.playbackTime.hours, this.playbackTime.minutes, this.playbackTime.seconds,
                        this.playbackTime.totalHours, this.playbackTime.totalMinutes,
                        this.playbackTime.totalSeconds);
                }
            } else {
                // Without a usable total, only the clock parts are shown.
                this.progressTimeText = this.formatTimeLabel();
            }
        } else {
            // With no time report yet, the text is the time_zero_pl string.
            this.progressTimeText = this.getString(R.string.time_zero_pl);
        }
    }

    // Cheap fingerprint over the length and the first 64 bytes of the image data.
    public final int computeHash(byte[] b) {
        // Starts from the length. For example, {1, 2} gives 2 ^ (1 << 0) = 3, then 3 ^ (2 << 1) =
        // 7. Bytes are signed, so 0xff contributes -1 shifted, which flips every bit from the
        // shift upward.
        int hash = b.length;
        for (int i = 0, n = Math.min(b.length, 64); i < n; ++i) {
            hash ^= b[i] << (i % 32);
        }
        return hash;
    }

    public final boolean isActiveNotificationShown() {
        return (this.notificationMask & 2) == 2;
    }

    public final void prepareCoreOrStop(boolean showError, boolean playImmediately, CommandIntent cmd) {
        // A failed engine start stops the service.
        if (!prepareCore(showError, playImmediately, cmd)) {
            stopSelf();
        }
    }

    public void sendCommand(int cmd, int v, long value) {
        // Every single command goes to the engine as COREAction(cmd, 1, v, value): the command
        // number first and a fixed 1 second.
        this.queueCommand(cmd, 1, v, value);
    }

	
	/**
	 * setAsRingtone reads title as the file path or content URI, artist as the MediaStore title
	 * and album as the MediaStore artist.
	 */
	public static class TrackInfo {
		public String title;
		public String artist;
		public String album;
	}

	/**
	 * Filled by findContextMethod with the first Context method whose name matches; null when none
	 * was found.
	 */
	public static Method contextMethod;

	public PlaybackEngine playerModes = new PlaybackEngine();
	public String artist = null;
	public String currentTitle = null;
	public int audioFocus = -1;
	public boolean wasPlaying = false;
	public ServiceLifecycle pendingSource = null;
	public MediaSessionController mediaSession;
	public boolean statusFlag = false;
	public boolean shuffleEnabled = false;
	public TrackInfo pendingRingtone;

	public void releaseAudioFocus() {
		if (audioFocusController!=null) {
			// Focus is abandoned and the controller dropped, so the next
			// createAudioFocusController builds a new one.
			audioFocusController.abandonFocus(this);
			audioFocusController=null;
		}
	}

	public final boolean isNotReady() {
		return !isReady();
	}

	public final NeutronMPCore getCore() {
		return getActiveCore();
	}

	@TargetApi(23)
	public final boolean canWriteSystemSettings() {
		return Settings.System.canWrite(this);
	}

	public final void handlePlayIntent(Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();
		// An intent without an action or data URI is ignored.
		if (action==null || uri==null)
			return;
		String desc="onPlayFile: ["+action+"] scheme["+uri.getScheme()+"] path["+uri.getPath()+"]";
		// A content URI is played from its file path. Without a path, from API 19, the URI string
		// itself goes to the engine.
		if (uri!=null && "content".equalsIgnoreCase(uri.getScheme())) {
			if (!playUri(uri) && NeutronMP.atLeastApi19()) {
				playFileDescriptor(uri);
			}
		} else {
			// Other schemes are resolved to a path by StorageUtils; with no path, nothing is
			// played.
			String path=StorageUtils.getIntentPath(intent);
			if (path!=null) {
				NeutronMP.COREOnPlayFile(path,-1);
			}
		}

	}

	public void sendCommandWithValue2(int keyState, int value) {
		lastKeyState = keyState;
		// The key state becomes the command number, with 65 in the second slot and the value as
		// the third.
		postCommand(keyState, 65, value,0L);
	}

	public final void stopPlayback() {
		// Teardown runs only once per engine start, since isBound is cleared here. The media
		// session and receivers go first, then the engine stops, then the locks and flags. Message
		// 10 is always posted and clears the muted flag.
		if (isBound) {
			releaseMediaSession();
			unregisterHeadsetReceiver();
			unregisterA2dpReceiver();
			updateMediaReceivers(true);
			clearNetworkTracker();
			unregisterPowerReceiver();
			unregisterShutdownReceiver();
			releaseAudioFocus();
			clearModeMonitor();
			releaseSessionHelper();
			unregisterRemoteControl();
			unregisterExternalReceiver();
			unregisterThirdPartyReceiver();
			unregisterLockScreenReceiver();
			unregisterDockReceiver();
			disableDirectUsb(this);
			stopProximitySensor(this);
			NeutronMP.APPStop(); // Tell the Activity to close it
			isBound = false;
			isForeground = false;
			currentTrackId = 0;
			releaseCallback();
			releaseWifiLock();
			releaseWakeLock();
			notifyListener();
			updateNotifications();
			destroyed = true; // Mark Destroy
		}
		// An empty message has arg1 0, so handleServiceMessage calls postMute(false).
		sendEmptyServiceMessage(10);
	}

	public final void stopForegroundMode() {
		stopForeground(true); // remove foreground
		isInitialized = false;
	}

	public UriQueue getUriQueue() {
		return uriQueue;
	}

	public final void findContextMethod() {
		try {

			// The previous result is cleared first, so a failed lookup leaves the field null.
			startForegroundLookupReset();

			String name = ReflectionNames.methodName();

			Method[] methods = Context.class.getDeclaredMethods();

			for (Method method : methods) {

				// The search name comes from ReflectionNames; the first method that matches it,
				// ignoring case, wins.
				if (method.getName().equalsIgnoreCase(name)) {
					contextMethod = method;
					return;
				}

			}
		} catch (Throwable ex) {
			// the method is optional; leave it unset
		}
	}

	private static void startForegroundLookupReset() {
		contextMethod = null;
	}
	
	public final void playFromSearch(Intent intent, String query, Bundle extras) {
		String focus;
		String album;
		String artist;
		String genre;
		String playlist;
		String title;
		if (intent != null) {
			// An intent's own query replaces the query argument. Without an intent, the extras
			// supply the fields, and with no extras nothing is played.
			query=intent.getStringExtra(SearchManager.QUERY);
			focus=intent.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS);
			album=intent.getStringExtra(MediaStore.EXTRA_MEDIA_ALBUM);
			artist=intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST);
			genre=intent.getStringExtra(MediaStore.EXTRA_MEDIA_GENRE);
			playlist=intent.getStringExtra(MediaStore.EXTRA_MEDIA_PLAYLIST);
			title=intent.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE);
		} else {
			if (extras==null)
				return;
			focus=extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
			album=extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
			artist=extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
			genre=extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
			playlist=extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);
			title=extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
		}
		String search;
		// Only a focus together with a non-empty query builds a field query; anything else replays
		// "last".
		if (focus != null && !TextUtils.isEmpty(query)) {
			if (TextUtils.equals(focus, "vnd.android.cursor.item/*")) {
				if (TextUtils.isEmpty(query)) {
					search = "raw:" + "last";
				} else {
					search = "raw:" + query + "|artist:" + query;
				}
			} else {
				// For example, focus artist with query "abba", no artist extra and genre "pop"
				// gives "raw:abba|artist:abba|genre:pop". An unknown focus gives just "raw:abba".
				search = "raw:" + query;
				if (TextUtils.equals(focus, "vnd.android.cursor.item/artist")) {
					search += "|artist:" + (artist != null ? artist : query);
					if (genre != null)
						search += "|genre:" + genre;
				} else if (TextUtils.equals(focus, "vnd.android.cursor.item/album")) {
					search += "|album:" + (album != null ? album : query);
					if (artist != null)
						search += "|artist:" + artist;
				} else if (TextUtils.equals(focus, "vnd.android.cursor.item/genre")) {
					search += "|genre:" + (genre != null ? genre : query);
				} else if (TextUtils.equals(focus, "vnd.android.cursor.item/audio")) {
					search += "|title:" + (title == null ? query : title);
					if (album != null)
						search += "|album:" + album;
					if (artist != null)
						search += "|artist:" + artist;
					if (genre != null)
						search += "|genre:" + genre;
				} else if (TextUtils.equals(focus, "vnd.android.cursor.item/playlist")) {
					search += "|playlist:" + (playlist != null ? playlist : query);
					if (album != null)
						search += "|album:" + album;
					if (artist != null)
						search += "|artist:" + artist;
					if (genre != null)
						search += "|genre:" + genre;
					if (title != null)
						search += "|title:" + title;
				}
			}
		} else {
			search = "raw:" + "last";
		}
		NeutronMP.COREOnPlayFile("search-play://" + search,-1);
	}

	
	public final void scheduleMessage(int type) {
		Handler handler = this.handler;
		if (handler == null)
			return;
		// Coalesced: a burst of calls runs the message once, 100 ms after the last call.
		handler.removeMessages(type);
		this.handler.sendEmptyMessageDelayed(type, 100L);
	}

	public final void releaseMediaSession() {
		if (mediaSessionController==null)
			return;
		mediaSessionController.release();
		mediaSessionController=null;
	}

	public final void resetPlaybackIndex() {
		// Also removes a pending scheduled stop, which scheduleStop posts as message 1.
		audioFocus = -1;
		loopMode = 0;
		handler.removeMessages(1);
	}

	public final void resetShuffleAndLoop() {
		// The fields are cleared and then re-read. onPreferenceChanged sets shuffle from the
		// stored "Shuffle" setting and loop (not repeatOn) from "Loop", so the stored values win.
		playerModes.resetModes();
		sendPlayerCommand("Shuffle");
		sendPlayerCommand("Loop");
		applyPlayerSettings();
	}

	public void setShuffleEnabled(boolean enabled) {
		shuffleEnabled=enabled;
		// The engine gets command 28 with 1 or 0.
		sendCommand(28, enabled?1:0);
	}

	public final void sendMessage(int type, Object obj) {
		// Unlike sendMessage(int), this goes to the service handler as a 100 ms coalesced message.
		sendDelayedObject(type, obj, 100);
	}

	public final void stopHandlerThread() {

		if (handlerThread == null)
			return;

		// quit stops the looper and join waits for the thread to end. cleanUp calls this from the
		// main thread; joining from the handler thread itself would wait forever.
		handlerThread.quit();
		try {
			handlerThread.join();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		handlerThread = null;

		if (handler != null) {
			// Pending messages 0 to 56 are removed before the handler reference is dropped. Later
			// posts through the helpers that test handler for null are skipped.
			for (int i = 0; i < 57; i++) {
				handler.hasMessages(i);
				handler.removeMessages(i);
			}
		}
		handler = null;
	}

	public final void clearQueue() {
		releaseMediaPlayer();
		loadPlaybackSource(true);
	}

	public final String formatPlaybackTime() {
		if (this.playbackTime == null)
			return null;
		if (hasInvalidTime())
			return null;
		// Built from this.duration (position plus remaining), not from the PlaybackTime parts. For
		// example, 3725000 ms gives "01:02:05" and 185000 ms gives "03:05". Hours wrap at 24, so
		// 25 hours shows "01".
		long duration = this.duration;
		int seconds = (int) ((duration / 1000L) % 60L);
		int minutes = (int) ((duration / 60000L) % 60L);
		int hours = (int) ((duration / 3600000L) % 24L);
		if (hours != 0)
			return String.format(
					Locale.US,
					"%02d:%02d:%02d",
					hours,
					minutes,
					seconds);
		else
			return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	
	public String getTrackLabel() {
		String title;
		// With the TrackNr setting and both numbers nonzero, the label is "number/second value
		// title". dispatchTrackInfo passes the track count as the second value, so track 3 of 12
		// gives "3/12 Title".
		if (settings != null && settings.isTrackNr() && trackNumber != 0 && discNumber != 0)
			title = Integer.toString(trackNumber) + "/"
					+ Integer.toString(discNumber) + " " + currentTitle;
		else
			title = currentTitle;
		return title;
	}

	/** "artist - album" for the notifications; a missing artist or album is empty text. */
	public String getArtistAlbumLabel() {
		// Missing parts give empty text, so no artist and no album give " - ".
		return (artist != null ? artist : "") + " - " + (album != null ? album : "");
	}


	public final void updatePlayingState(boolean state) {

		// Only a change of the screen-off state does anything.
		if (inCall == state)
			return;

		inCall = state;

		if (inCall) {

			if (isPlaying()) {

				NeutronMPCore core = getActiveCore();

				// When the screen goes off while playing, the UI is opened if no visible activity
				// is attached and the LockScreen setting is on.
				if ((core==null || !core.visible) && playerModes.shouldOpenUi()) {
					openUi();
				}
			}

			// lastCommandTime holds the track id seen at the previous change, so the comparison
			// reports whether the track changed since then.
			refreshPlaybackState(lastCommandTime != currentTrackId, wasPlaying != isPlaying());
		}

		lastCommandTime = currentTrackId;

		wasPlaying = isPlaying();
		
	}

	public final void sendFlagsUpdate(boolean enabled, boolean active, long startedAt, long duration) {

		PlaybackFlags flags = new PlaybackFlags();

		// enabled and active only accumulate: once sent as true, later calls keep them true.
		if (lastFlags != null) {

			if (lastFlags.enabled)
				enabled = true;
			if (lastFlags.active)
				active = true;

		}

		flags.enabled = enabled;
		flags.active = active;
		flags.startedAt = startedAt;
		flags.duration = duration;

		// Sent to the service handler as message 43 after 100 ms, replacing one still pending.
		sendMessage(43, flags);

		lastFlags = flags;
	}

	public final void unregisterHeadsetReceiver() {
		if (headsetReceiver == null)
			return;
		unregisterReceiver(headsetReceiver);
		headsetReceiver = null;
	}

	public final void loadPlaybackSource(boolean forceReset) {
		// A check in five minutes (message 48) runs stopIfIdle; each call restarts that wait.
		handler.removeMessages(48);
		handler.sendEmptyMessageDelayed(48, 300000L);
		// A forced reset with an external app binds it. Otherwise the listener's lifecycle object
		// attaches to the service, and with neither available the muted flag is cleared.
		if (forceReset && hasExternalApp()) {
			dispatcher.bind(new EmptyListener());
		} else {
			if (NeutronMP.getListener() != null) {
				pendingSource = NeutronMP.getListener().getLifecycle();
				if (pendingSource != null) {
					pendingSource.attach(this);
					return;
				}
			}
			postMute(false);
		}
	}

	public int scaleProgress(float factor) {

		float progress = 0;
		
		if (duration != 0) {
			// Position as a fraction of duration times the factor. For example, 30000 of 120000
			// with factor 1000 gives 250. A duration of 0 gives 0.
			progress=(float)position/(float)duration;
		}
		
		return (int) (progress * factor);
	}

	public Bitmap getAlbumArtCopy() {
		
		if (artwork == null)
			return null;
		
		Bitmap bmp = null;
		try {
			Bitmap.Config config = artwork.getConfig();

			// A bitmap without a config is copied as ARGB_8888. The copy is immutable, so the
			// session holds its own image.
			if (config == null)
				config = Bitmap.Config.ARGB_8888;

			bmp = artwork.copy(config, false);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		// If copying fails, the app logo is decoded instead. The result is null only when that
		// fails as well, or when there was no artwork at all.
		if (bmp == null) {
			try {
				bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return bmp;
	}

	public final void setVolumeLevel(int pos){
		// With a remote volume provider, the provider takes the level; otherwise the music stream
		// does. pos is 0 to 10000 either way.
		if (isControllerActive()) {
			mediaSessionController.setVolumeLevel(pos);
		} else {
			setSystemVolume(pos);
		}
		volumeLevel = pos;
	}

	public void scheduleTimeUpdate() {
		scheduleMessage(32);
	}

	public final void clearNetworkTracker() {
		networkWatcher=null;
	}

	public final void ensureSourceReady() {

		// With no external app nothing happens. An app that cannot handle the callback schedules
		// the five-minute idle check.
		if (!hasExternalApp())
			return;
		
		if (dispatcher.canHandle(this, new MediaCallback() {}))
			return;
		
		scheduleIdleStop();
	}

	public String formatTimeLabel() {

		String text = null;

		if (playbackTime!=null) {

			// Only the clock parts are shown. A trailing " /" is added when a valid total exists,
			// so updateTimeText can append the total after it.
			if ( playbackTime.hours != 0 ) {
				String format;
				if ( hasValidTime() )
					format = "%02d:%02d:%02d /";
				else
					format = "%02d:%02d:%02d";
				text = String.format(Locale.US, format, playbackTime.hours,
						playbackTime.minutes, playbackTime.seconds);
			} else {
				String format;
				if ( hasValidTime() )
					format = "%02d:%02d /";
				else
					format = "%02d:%02d";				
				text = String.format(Locale.US, format, playbackTime.minutes,
						playbackTime.seconds);
			}			

		} else {
			text = getString(R.string.time_zero);
		}

		return text;
	}
	
	public void sendIntentMessage(Intent intent) {

		if (handler==null) {			
			return;
		}
	
		// Message 19 runs handlePlayIntent on the service thread.
		handler.obtainMessage(19, intent).sendToTarget();

	}

	public final void setSystemVolume(int pos){
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if(audioManager== null)
			return;

		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Half a stream step is added before the integer division, so levels round instead of
		// truncating. With max 15, 5900 becomes 6233, which gives level 9 rather than 8.
		float delta = 1.0f/max/2.0f;
		pos += (int)(delta*10000);

		int level = (pos * max)/10000;
		// Nothing is written when the level is unchanged.
		if(level!=current) {
			// The written level and its time let isContentObserverPaused ignore the settings
			// change this write triggers, for one second.
			lastWrittenVolume=level;
			volumeTime=NeutronMP.nowMillis();
			// The system volume panel is shown only while the engine is not ready.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, (isNotReady() ? AudioManager.FLAG_SHOW_UI : 0) | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			// A volume refresh queued by the settings observer is cancelled, because this write
			// already knows the level.
			handler.removeMessages(46);
		}
	}

	public boolean sendPendingMessage(int what) {
		// Message 24 carries the number in arg1; the method always returns true.
		Message msg = handler.obtainMessage(24);
		if (msg != null) {
			msg.arg1 = what;
			msg.sendToTarget();
		}
		return true;
	}

	public void updateMediaReceivers(boolean only_browser) {
		// From API 21 the media browser session is released (fully when only_browser is true).
		// Below that, the media button and broadcast receivers are unregistered.
		if (NeutronMP.atLeastApi21()) {
			releaseMediaBrowser(only_browser);
		} else {
			unregisterReceivers();
		}
	}

	public final void updateWidgetState() {

		Context context = getApplicationContext();

		android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(context);

		if (manager == null)
			return;


		// Kinds 2, 3 and 5 are checked here; a kind already known as placed is not looked up again
		// and stays enabled.
		boolean widget = isWidgetEnabled(2);

		boolean mini = isWidgetEnabled(3);

		boolean maxi = isWidgetEnabled(5);


		/* Compact Control Widget */
		if (!widget) {

			int[] ids = manager.getAppWidgetIds(new ComponentName(context, NeutronMPWidgetMiniCtrl.class));

			if (ids != null && ids.length != 0) {
				widget = true;
			} else {
				widget = false;
			}

			setMessageEnabled(2, widget);
		}

		/* Mini Widget */
		if (!mini) {

			int[] ids = manager.getAppWidgetIds(new ComponentName(context, NeutronMPWidgetMini.class));

			if (ids != null && ids.length != 0) {
				mini = true;
			} else {
				mini = false;
			}

			setMessageEnabled(3, mini);
		}

		/* Maxi Widget */
		if (!maxi) {

			int[] ids = manager.getAppWidgetIds(new ComponentName(context, NeutronMPWidgetMaxi.class));

			if (ids != null && ids.length != 0) {
				maxi = true;
			} else {
				maxi = false;
			}

			setMessageEnabled(5, maxi);
		}


		// Only these three kinds count here, unlike updateWidgetPresence, which checks all five.
		this.hasWidget = widget || mini || maxi;

	}

	public final NeutronMPCore getActiveCore() {
		// Null when no activity was set or the referenced one has been collected.
		synchronized (lock) {
			if (coreRef==null)
				return null;
			return coreRef.get();
		}
	}

	public void requestPlaybackReset() {
		// Message 11 runs loadPlaybackSource(true).
		handler.sendEmptyMessage(11);
	}
	
	public void setAsRingtone(final TrackInfo trackInfo,final boolean mode) {

		// With an attached activity that lacks permission to write system settings, the track is
		// kept and the activity asks for permission (request 2) instead. Without an activity, the
		// attempt goes ahead.
		if (mode) {
			NeutronMPCore core = getActiveCore();
			if (core!=null) {
				if (!canWriteSettings()) {
					pendingRingtone = trackInfo;
					core.requestPermission(2);
					return;
				}
			}
		}

		String msg_file = getString(R.string.msg_ringtone_fail) + ". " + getString(R.string.fail_file) + "!";
		String msg_format = getString(R.string.msg_ringtone_fail) + ". " + getString(R.string.fail_format) + "!";
		String msg_sys = getString(R.string.msg_ringtone_fail) + ". " + getString(R.string.fail_sys_error) + ": ";

		// The stream opened here is closed on every exit path below.
		Pair<FileInputStream, File> file_check = FileUtil.openInputStream(trackInfo.title);
		if (file_check==null) {
			showToast(msg_file);
			return;
		}

		String path=null;
		long size=0;
		
		Uri uri=null;
		Uri documentUri=null;
		
		// A content URI takes its size from the open stream and its path from FileUtil. A plain
		// path must name an existing file.
		if (DocumentUris.isContentUri(trackInfo.title)) {
			documentUri = Uri.parse(trackInfo.title);
			if (documentUri==null) {
				FileUtil.closeQuietly(file_check.first);
				showToast(msg_file);
				return; 
			}
			path = FileUtil.getFullPath(this, documentUri);
			try {
				FileChannel channel = file_check.first.getChannel();							
				size = channel.size();
			} catch (IOException e) {
				FileUtil.closeQuietly(file_check.first);
				showToast(msg_file);
				return;
			}
		} else {
			File file = new File(trackInfo.title);
			if (!file.exists() || !file.isFile()) {
				FileUtil.closeQuietly(file_check.first);
				showToast(msg_file);
				return;
			}
			path = file_check.second.getAbsolutePath();
			size = file_check.second.length();
		}

		// From API 21 the tree URI built for the path marks the track as a document, which changes
		// the error messages below.
		if (NeutronMP.atLeastApi21()) {
			documentUri=Uri.parse(Uri.decode(DocumentUris.buildTreeUris(this, path, false)[1].toString()));
		}

		// The MIME type comes from the file extension; a missing extension or an unknown type ends
		// with the format error.
		String extension = FileUtil.getFileExtension(path);

		if (extension==null) {
			FileUtil.closeQuietly(file_check.first);
			showToast(msg_format);
			return;
		}		
        
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (mimeType==null) {
			FileUtil.closeQuietly(file_check.first);
			showToast(msg_format);
			return; 
		}
        
		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, trackInfo.artist);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.SIZE, size);
		values.put(MediaStore.Audio.AudioColumns.ARTIST, trackInfo.album);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		String message;

		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

		ContentResolver resolver=getContentResolver();

		try {
			// Any existing MediaStore row for the same path is deleted first, so the insert does
			// not fail on it; a failed delete is only printed.
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		try {						
			uri = resolver.insert(contentUri, values);
			message = null;
		} catch (Throwable ex) {
			if (documentUri==null) {
				message = msg_sys;
				if (ex.getMessage() != null)
					message += ex.getMessage();
			} else {
				message = null;
			}
		}

		// If the insert gave no URI, the existing MediaStore entry for the track is looked up.
		if (uri==null) {
			uri = FileUtil.findMediaUri(this, trackInfo.title);
		}

		if (uri != null) {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri);
				// On success the toast text becomes the localized ringtone label (or "Ringtone"),
				// a colon and the track's title field.
				message = NeutronMP.getString("LBL__RNGT");
				if (message == null)
					message = "Ringtone";
				message += ": ";
				msg_sys = message + trackInfo.artist;
			} catch (Throwable ex) {
				// For document URIs the error text is dropped, as for a failed insert.
				if (documentUri == null && ex.getMessage() != null)
					msg_sys += ex.getMessage();
			}
		} else {
			// Without any URI, the toast names the path that failed.
			msg_sys = getString(R.string.msg_ringtone_fail) + ": " + path;
		}

		// The stream opened by openFile is closed here, after the ringtone is set or has failed;
		// the early returns above close it before they return.
		if (file_check.first!=null) {
			try {
				file_check.first.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		showToast(msg_sys);

	}

	public void sendFlagMessage(boolean status) {
		// Message 23 carries the status as arg1.
		Message msg = handler.obtainMessage(23);
		if (msg != null) {
			msg.arg1 = status ? 1 : 0;
			msg.sendToTarget();
		}
	}

	public void unregisterReceivers() {
		// The RemoteControlClient is stopped, the media button registration removed, and both
		// receivers unregistered and dropped.
		if (NeutronMP.atLeastApi9()) {
			stopRemoteControlClient();
		}
		if (NeutronMP.atLeastApi8()) {
			unregisterMediaButton();
		}
		if (mediaButtonHandler != null) {
			unregisterReceiver(mediaButtonHandler);
			mediaButtonHandler = null;
		}
		if (mediaBroadcastHandler != null) {
			unregisterReceiver(mediaBroadcastHandler);
			mediaBroadcastHandler = null;
		}
	}

	public long duration = 0L; // Total duration of current track
	public long position = 0L; // Current playback position

    public LightSensorListener proximitySensor;
    public String lastQuery;
    public long lastEventTime = 0L;
    public Object token = null;
    public int volume = 0;
    public String albumArtist = null;
    public String album = null;
    /**
     * The last mode reported by updateBroadcastMeta for the current track; updateTrack resets it
     * to 0 on a track change.
     */
    public int mode = 0;
    public ConnectivityBroadcastHandler networkReceiver = null;
    public int pendingAction = 0;
    public boolean autoPlay2 = true;
    public boolean powerReceiverRegistered = false;
    public PlaybackTracker lastFmScrobbler = null;
    /**
     * When set, ACTION_PLAYER_STOP while idle also clears autoPlay.
     */
    public boolean autoClose = false;
    public boolean created = false;
    public int counter = 0;

    // Records which home screen widgets are placed, checking only those not yet known
    public final void updateWidgetPresence() {
        Context applicationContext = getApplicationContext();
        AppWidgetManager instance = AppWidgetManager.getInstance(applicationContext);
        if (instance != null) {
            boolean hasMiniDisplay = isWidgetEnabled(1);
            boolean hasMaxiDisplay = isWidgetEnabled(4);
            boolean hasMini = isWidgetEnabled(3);
            boolean hasMaxi = isWidgetEnabled(5);
            boolean hasMiniCtrl = isWidgetEnabled(2);
            if (!hasMiniDisplay) {
                // Ids 1, 4, 3, 5 and 2 are paired with the mini display, maxi display, mini, maxi
                // and mini control widget classes.
                int[] appWidgetIds = instance.getAppWidgetIds(new ComponentName(applicationContext,
                        NeutronMPWidgetMiniDisplay.class));
                hasMiniDisplay = appWidgetIds != null && appWidgetIds.length != 0;
                setWidgetEnabled(1, hasMiniDisplay);
            }
            if (!hasMaxiDisplay) {
                int[] appWidgetIds = instance.getAppWidgetIds(new ComponentName(applicationContext,
                        NeutronMPWidgetMaxiDisplay.class));
                hasMaxiDisplay = appWidgetIds != null && appWidgetIds.length != 0;
                setWidgetEnabled(4, hasMaxiDisplay);
            }
            if (!hasMini) {
                int[] appWidgetIds = instance.getAppWidgetIds(new ComponentName(applicationContext,
                        NeutronMPWidgetMini.class));
                hasMini = appWidgetIds != null && appWidgetIds.length != 0;
                setWidgetEnabled(3, hasMini);
            }
            if (!hasMaxi) {
                int[] appWidgetIds = instance.getAppWidgetIds(new ComponentName(applicationContext,
                        NeutronMPWidgetMaxi.class));
                hasMaxi = appWidgetIds != null && appWidgetIds.length != 0;
                setWidgetEnabled(5, hasMaxi);
            }
            if (!hasMiniCtrl) {
                int[] appWidgetIds = instance.getAppWidgetIds(new ComponentName(applicationContext,
                        NeutronMPWidgetMiniCtrl.class));
                hasMiniCtrl = appWidgetIds != null && appWidgetIds.length != 0;
                setWidgetEnabled(2, hasMiniCtrl);
            }
            // True if any of the five kinds is placed.
            hasWidget = hasMiniDisplay || hasMaxiDisplay || hasMini || hasMaxi || hasMiniCtrl;
        }
    }

    public void handleAction(Intent intent, String action) {
        // Assumes a running engine; dispatchIntent calls this only with the route present, or
        // after startOrStop has started the engine. ACTION_FOREGROUND does nothing here.
        if (!TextUtils.equals(action, "com.ralbenex.mp.ACTION_FOREGROUND")) {
            if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_CLOSE")) {
                // Clearing autoPlay rebuilds the time text only while playing. With the engine
                // running, command 0 is sent and the service stops with reason 3; without it, the
                // service just shuts down.
                clearPendingUpdate(!isIdle());
                if (hasAudioRoute) {
                    sendCommandDefault(0);
                    stopWithReason(3);
                } else {
                    shutdown();
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_IDLE")) {
                clearPendingUpdate(true);
                sendCommandDefault(0);
                stopWithReason(2);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_NEXT")) {
                sendCommandDefault(2);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PREV")) {
                sendCommandDefault(3);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PNEXT")) {
                // The same command 38 moves forward with 0 and back with -1.
                sendCommand(38, 0);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PPREV")) {
                sendCommand(38, -1);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_STOP")) {
                if (!isRunning() && !isPlaying() && autoClose) {
                    clearPendingUpdate(true);
                }
                sendCommandDefault(0);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_STOP_NF")) {
                if (!isRunning()) {
                    // The _NF variants also leave the foreground when the engine is not running.
                    leaveForeground();
                }
                sendCommandDefault(0);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PLAY")) {
                sendCommandDefault(1);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_UI")) {
                openUi();
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_SEARCH")) {
                // Command 16 goes out after 250 ms; sendCommandWithValue uses its value as the
                // delay.
                sendCommandWithValue(16, 250);
            } else if (!TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP")
                    && !TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE")) {
                if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_RECORDER_RECORD")) {
                    sendCommandDefault(40);
                } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_STOP_FULL")) {
                    // A full stop is command 0 with value 2, where a plain stop sends 0.
                    sendCommand(0, 2);
                } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_STOP_FULL_NF")) {
                    if (!isRunning()) {
                        leaveForeground();
                    }
                    sendCommand(0, 2);
                }
            } else if (intent != null) {
                if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE")) {
                    // Shuffle takes the "v" extra, keeping the current value when the extra is
                    // absent. Loop toggles through command 37. Both mode actions need an intent.
                    setShuffle(intent.getBooleanExtra("v", shuffle));
                } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP")) {
                    toggleLoopMode();
                }
            }
        }
    }

    public void postMuteFlag(boolean mute) {
        // Message 10 sets the muted flag from arg1.
        handler.obtainMessage(10, mute ? 1 : 0, 0).sendToTarget();
    }

    public final void sendPlayerCommand(String command) {
        // Routed to onPreferenceChanged, which re-reads the named setting.
        playerModes.post(command);
    }

    public void postRescan(String path) {
        // Message 26 asks the media scanner to scan that path.
        handler.obtainMessage(26, path).sendToTarget();
    }

    public final void unregisterNetworkReceiver() {
        ConnectivityBroadcastHandler receiver = networkReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            networkReceiver = null;
        }
    }

    public void clearLastQuery() {
        lastQuery = null;
    }

    // Until the service is ready, a start is queued first; the action itself runs once ready
    public void dispatchIntent(Intent intent) {
        String action;
        // A null intent (as after a sticky restart) counts as ACTION_IDLE. An intent without an
        // action is ignored while the engine runs and counts as ACTION_IDLE otherwise.
        if (intent == null) {
            action = "com.ralbenex.mp.ACTION_IDLE";
        } else {
            action = intent.getAction();
            if (action == null) {
                if (hasAudioRoute) {
                    return;
                }
                action = "com.ralbenex.mp.ACTION_IDLE";
            }
        }
        // Captured before any posting, so a start that completes on the service thread in the
        // meantime cannot make the action run twice.
        boolean hasRoute = hasAudioRoute;
        // FOREGROUND and CLOSE never start the engine. Each listed player action posts a start
        // while the engine is down, with play true only for PLAYER_PLAY. An action that no branch
        // names does nothing while the engine is down.
        if (!TextUtils.equals(action, "com.ralbenex.mp.ACTION_FOREGROUND")
                && !TextUtils.equals(action, "com.ralbenex.mp.ACTION_CLOSE")) {
            if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_IDLE")) {
                if (!hasAudioRoute) {
                    postAction(true, false, new CommandIntent(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_NEXT")) {
                if (!hasAudioRoute) {
                    postAction(true, false, new CommandIntent(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PREV")) {
                if (!hasAudioRoute) {
                    postAction(true, false, new CommandIntent(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PNEXT")) {
                if (!hasAudioRoute) {
                    postAction(true, false, new CommandIntent(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PPREV")) {
                if (!hasAudioRoute) {
                    postAction(true, false, new CommandIntent(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_STOP")) {
                if (!hasAudioRoute) {
                    postAction(true, false, new CommandIntent(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_STOP_NF")) {
                if (!hasAudioRoute) {
                    postAction(true, false, new CommandIntent(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PLAY")) {
                if (!hasAudioRoute) {
                    postAction(true, true, new CommandIntent(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_UI")) {
                if (!hasAudioRoute) {
                    postAction(true, false, new CommandIntent(intent, action));
                }
            } else if (!TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP")
                    && !TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE")) {
                if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_RECORDER_RECORD")) {
                    if (!hasAudioRoute) {
                        postAction(true, false, new CommandIntent(intent, action));
                    }
                } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_STOP_FULL")) {
                    if (!hasAudioRoute) {
                        postAction(true, false, new CommandIntent(intent, action));
                    }
                } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_STOP_FULL_NF") && !hasAudioRoute) {
                    postAction(true, false, new CommandIntent(intent, action));
                }
            } else if (!hasAudioRoute) {
                postAction(true, false, new CommandIntent(intent, action));
            }
        }
        // With the engine running, the action runs at once; otherwise startOrStop runs it after
        // the start.
        if (hasRoute) {
            handleAction(intent, action);
        }
    }

    public void postRecordEnabled(boolean enabled) {
        // Message 40 with the flag in arg1, replacing one that is still pending.
        sendDelayedMessage(40, enabled ? 1 : 0, 0, 100);
    }

    public void postVolume(float level) {
        Message message = handler.obtainMessage(17);
        if (message != null) {
            // A 0..1 level becomes 0..10000; for example, 0.25 gives 2500, and message 17 passes
            // it to setVolumeLevel.
            message.arg1 = (int) (level * 10000.0F);
            message.sendToTarget();
        }
    }

    public final void unregisterPowerReceiver() {
        powerReceiverRegistered = false;
        PowerBroadcastHandler receiver = powerReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            powerReceiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same LocalBinder for every bind.
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int newOrientation = configuration.orientation;
        // Only a real orientation change counts. From API 21 it posts service message 51, which
        // republishes the media session state.
        if (newOrientation != orientation) {
            orientation = newOrientation;
            if (NeutronMP.atLeastApi21()) {
                postEvent(51);
            }
        }
    }

    @Override
    public void onCreate() {
        // initialize runs first, so the lock, handler thread and receivers exist before the
        // service is published through setCurrentService.
        initDefaults();
        created = true;
        NeutronMP.setCurrentService(this);
        startUp();
    }

    @Override
    public void onDestroy() {
        try {
            // A failure during cleanup is printed, so onDestroy still returns.
            cleanUp();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The legacy start callback. onStartCommand below does not call super, whose default would
        // call onStart, so each start is dispatched once.
        dispatchIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        dispatchIntent(intent);
        // Sticky: a service killed by the system may be restarted with a null intent, which
        // dispatchIntent treats as ACTION_IDLE.
        return START_STICKY;
    }

    public final void refreshState() {
        resetTrackState();
        resetPlayerFlags();
    }

    public final boolean isWidgetEnabled(int id) {
        return enabledMessages.contains(id);
    }

    public void postRandomEnabled(boolean enabled) {
        sendDelayedMessage(7, enabled ? 1 : 0, 0, 100);
    }

    public final void setCoverData(Artwork cover) {
        if (cover == null) {
            return;
        }
        this.artworkPayload = cover;
        // Only a cover that actually changed refreshes anything. With a session, the widgets get
        // their cover updated (form 2) and the time text is rebuilt. Then the remote controls
        // republish the art for the API level.
        if (updateArtwork()) {
            if (isSessionActive()) {
                postWidgetUpdate(2);
                scheduleTimeUpdate();
            }
            if (NeutronMP.atLeastApi21()) {
                MediaSessionController controller = this.mediaSessionController;
                if (controller != null) {
                    controller.onArtworkChanged();
                }
            } else if (NeutronMP.atLeastApi14()) {
                RemoteControlController listener = remoteControlController;
                if (listener != null) {
                    listener.onArtworkChanged();
                }
            }
        }
    }

    public void requestSetAsRingtone(String album, String artist, String title) {
        // Posted only with a non-empty album. Message 15 then builds the TrackInfo on the service
        // thread and asks for the permission check first (mode true).
        if (album != null && album.length() != 0) {
            handler.obtainMessage(15, new Runnable() {
                @Override
                public void run() {
                    TrackInfo info = new TrackInfo();
                    info.album = album;
                    info.artist = artist;
                    info.title = title;
                    NeutronMPService.this.setAsRingtone(info, true);
                }
            }).sendToTarget();
        }
    }

    public final void shutdown() {
        // Drops the session and sets the wake lock by releaseLocks' rule before stopping; the
        // engine is not told to stop here.
        releaseAll();
        stopSelf();
    }

    public final Notification buildNotification() {
        Notification notification;
        // From API 21, with custom views supported, the media-style builder is used. Otherwise a
        // plain Notification opens the activity and sends ACTION_CLOSE when it is dismissed.
        if (NeutronMP.atLeastApi21() && MediaNotification.supportsCustomView()) {
            notification = MediaNotification.buildMediaNotification(this, null);
        } else {
            PendingIntent intent = createContentIntent(null, PendingIntent.FLAG_UPDATE_CURRENT);
            notification = new Notification();
            notification.contentIntent = intent;
            notification.deleteIntent = createActionIntent("com.ralbenex.mp.ACTION_CLOSE");
            if (NeutronMP.atLeastApi14()) {
                decorateNotification(notification);
            } else {
                decorateLegacyNotification(notification);
            }
        }
        // A null artist or album shows as "null" in the ticker.
        notification.tickerText = getAppName() + " - " + artist + " - " + album;
        notification.icon = R.drawable.notification_play;
        // Ongoing, not clearable, and marked as a foreground-service notification.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE;
        return notification;
    }

    public final void clearCover() {
        // Everything updateArtwork compares is reset, so the next cover counts as changed.
        artworkKey = null;
        artwork = null;
        lastUpdateTime = 0L;
        artworkHash = 0;
    }

    public void sendMetaBroadcast(String action, boolean sticky) {
        Intent intent = new Intent(action);
        boolean playing = isPlaying();
        boolean paused = !playing;
        int shuffleMode = shuffle ? 1 : 0;
        int repeatMode = repeatOn ? 1 : 0;
        // The extras follow the com.android.music broadcast style. Ids are always 0, and both
        // spellings of playing and paused are sent for receivers that read either one.
        intent.putExtra("player", AppInfo.appName);
        intent.putExtra("package", AppInfo.packageName);
        intent.putExtra("id", 0L);
        intent.putExtra("artist", artist);
        intent.putExtra("album", album);
        intent.putExtra("track", currentTitle);
        intent.putExtra("playing", playing);
        intent.putExtra("isplaying", playing);
        intent.putExtra("paused", paused);
        intent.putExtra("ispaused", paused);
        intent.putExtra("songid", 0L);
        intent.putExtra("albumid", 0L);
        intent.putExtra("duration", duration);
        intent.putExtra("trackLength", duration);
        intent.putExtra("position", position);
        intent.putExtra("shuffle", shuffleMode);
        intent.putExtra("repeat", repeatMode);
        // A sticky broadcast stays available to receivers that register later.
        if (sticky) {
            sendStickyBroadcast(intent);
        } else {
            sendBroadcast(intent);
        }
    }

    public final void updatePlaybackTime(PlaybackTime playbackTime) {
        this.playbackTime = playbackTime;
        long previous = position;
        long newPosition = playbackTime.position;
        long jump = previous - newPosition;
        position = newPosition;
        // The engine reports remaining time, so the duration is position plus remaining.
        duration = newPosition + playbackTime.duration;
        bufferSize = playbackTime.bufferSize;
        if (isSessionActive()) {
            // Widget progress (form 4) refreshes at most once a second while the UI is visible and
            // once every ten seconds otherwise. lastLogTime is the time of the last widget update.
            int interval = isUiVisible() ? 1000 : 10000;
            if (NeutronMP.nowMillis() - lastLogTime > interval) {
                postWidgetUpdate(4);
            }
        }
        // Only a seek-like jump is pushed to the remote controls
        if (Math.abs(jump) > 2500L) {
            // For example, a move from 60000 to 61000 is ordinary progress and is not pushed; a
            // move to 120000 is pushed as a seek.
            if (NeutronMP.atLeastApi21()) {
                MediaSessionController controller = this.mediaSessionController;
                if (controller != null) {
                    controller.updatePosition(position);
                }
            } else if (NeutronMP.atLeastApi14()) {
                RemoteControlController listener = remoteControlController;
                if (listener != null) {
                    listener.updatePosition(position);
                }
            }
        }
    }

    public void postSetting(String name, String value, boolean immediateWrite) {
        NameValue info = new NameValue();
        info.name = name;
        info.value = value;
        info.immediateWrite = immediateWrite;
        // Message 22 writes the setting through NeutronMP on the service thread.
        Message message = handler.obtainMessage(22);
        if (message != null) {
            message.obj = info;
            message.sendToTarget();
        }
    }

    public final void unregisterProximitySensor() {
        LightSensorListener sensor = proximitySensor;
        if (sensor == null) {
            return;
        }
        // The listener unregisters itself from this service's context before the reference is
        // dropped.
        sensor.unregister(this);
        proximitySensor = null;
    }

    public final Notification decorateNotification(Notification notification) {
        // Layers the builders by API level: the base decoration, then the large layout from 16,
        // then the media wrapper from 21.
        notification = NotificationFactory.buildNotification(this, notification);
        if (NeutronMP.atLeastApi16()) {
            notification = LargeNotification.buildLarge(this, notification);
        }
        if (NeutronMP.atLeastApi21()) {
            notification = MediaNotification.wrapNotification(this, notification);
        }
        return notification;
    }

    public final void updateArtworkSize() {
        int size = 0;
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            size = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        } catch (Throwable e) {}
        // The shorter screen side; a failure or a 0 result falls back to 300 pixels.
        artworkSize = size == 0 ? 300 : size;
    }

    public void sendPlaybackComplete() {
        sendBroadcast(new Intent("com.android.music.playbackcomplete"));
    }

    public final void updateBroadcastMeta(long trackId, int newMode) {
        // A report for another track is ignored; only a mode change republishes the playback
        // state.
        if (currentTrackId != trackId) {
            return;
        }
        boolean changed = mode != newMode;
        mode = newMode;
        if (changed) {
            if (NeutronMP.atLeastApi21()) {
                MediaSessionController controller = this.mediaSessionController;
                if (controller != null) {
                    controller.updatePlaybackState();
                }
            } else if (NeutronMP.atLeastApi14()) {
                RemoteControlController listener = remoteControlController;
                if (listener != null) {
                    listener.updatePlaybackState();
                }
            }
        }
    }

    public void postAction(boolean start, boolean play, CommandIntent command) {
        // Message 0 carries the Runnable. The engine start in startOrStop therefore runs on the
        // service thread, in order with the other posted work.
        handler.obtainMessage(0, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.handleStart(NeutronMPService.this, start, play, command);
            }
        }).sendToTarget();
    }

    public final void unregisterShutdownReceiver() {
        RebootShutdownBroadcastHandler receiver = shutdownReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            shutdownReceiver = null;
        }
    }

    public final Notification decorateLegacyNotification(Notification notification) {
        return FullNotification.buildFull(this, notification);
    }

    public final void refreshVolume() {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        if (audioManager == null) {
            return;
        }
        // The music stream level is stored as 0..10000 through updateVolumeLevel.
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeTime = NeutronMP.nowMillis();
        updateVolumeLevel(volume, streamMaxVolume);
    }

    public void sendSettingsBroadcast() {
        // Sent only while playerModes is active.
        if (playerModes.isActive()) {
            Intent intent = new Intent("com.android.music.settingchanged");
            int shuffleMode = shuffle ? 1 : 0;
            int repeatMode = repeatOn ? 1 : 0;
            intent.putExtra("shuffle", shuffleMode);
            intent.putExtra("repeat", repeatMode);
            intent.putExtra("neutron", true);
            sendBroadcast(intent);
        }
    }

    public final void updateTrack(int newFlags, long trackId, String newArtist, String newAlbumArtist,
            String newAlbum, String title, long newPosition, long remaining, int newTrackNumber,
            int newDiscNumber) {
        boolean flagsChanged = flags != newFlags;
        boolean trackChanged = this.currentTrackId != trackId;
        long previousDuration = duration;
        long previousPosition = position;
        flags = newFlags;
        // Compact widgets are off only when title, artist and album are all empty and nothing
        // plays.
        compactWidgets = !(newArtist.length() == 0 && newAlbum.length() == 0 && title.length() == 0
                && !isPlaying());
        this.currentTrackId = trackId;
        artist = newArtist;
        album = newAlbum;
        this.currentTitle = title;
        // An empty album artist falls back to the track artist.
        if (newAlbumArtist != null && newAlbumArtist.length() != 0) {
            albumArtist = newAlbumArtist;
        } else {
            albumArtist = artist;
        }
        duration = newPosition + remaining;
        position = newPosition;
        this.trackNumber = newTrackNumber;
        this.discNumber = newDiscNumber;
        // The broadcast mode belongs to a track, so a new track resets it.
        if (trackChanged) {
            mode = 0;
        }
        // Remote controls are updated before the notification logic, so both see the new fields.
        publishMetadata();
        if (!isRunning()) {
            // When the engine is not running but playback is, a pending auto play is cleared
            // without a time update. When the engine is running, the foreground state is
            // refreshed.
            if (isPlaying()) {
                clearPendingUpdate(false);
            }
        } else {
            refreshNotification();
        }
        // The previous position and duration go along, so the 90 % rule judges the track that just
        // ended.
        if (trackChanged || flagsChanged) {
            onTrackChanged(trackChanged, flagsChanged, previousPosition, previousDuration);
        }
    }

    public void releaseScrobbler() {
        // Detached before the reference is cleared; a null scrobbler only clears the field.
        PlaybackTracker scrobbler = this.lastFmScrobbler;
        if (scrobbler != null) {
            scrobbler.detach(this);
        }
        this.lastFmScrobbler = null;
    }

    public LightSensorListener serviceModule;
    public TrackChange pendingTrackChange;
    public StateListener stateListener;
    public String currentPath;
    public BackgroundWorker backgroundWorker;
    public ClientCallback clientCallback;
    public boolean viewActive = false;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public long trackLength = 0L;
    public String trackExtra = null;
    public boolean silentNotifications = false;
    public int scheduledStopDelay = -1;
    public boolean loop = false;
    public Extension extension = null;
    public String hiddenPrefValue = null;
    public boolean restarting = false;
    public long lastRefreshTime = 0L;
    public ExternalStorageBroadcastHandler externalStorageHandler = null;
    public ModeMonitor modeMonitor = null;
    public HeadsetBroadcastsHandler headsetHandler = null;
    public A2DPHeadsetBroadcastsHandler a2dpHandler = null;
    public MediaServiceBroadcastHandler mediaServiceHandler = null;
    public RemoteControlController remoteControl = null;
    public RebootShutdownBroadcastHandler rebootShutdownHandler = null;
    public ContentChangeObserver contentObserver = null;
    /**
     * Matches bufferSize's initial 1000000; resetTrackInfo restores it.
     */
    public int lastTimeValue = 1000000;
    public String timeText = new String("-");
    public TrackEntry currentTrack = null;
    public QueueSnapshot queueSnapshot = null;
    public boolean firstRun = true;
    public int cachedPlayState = 0;
    public boolean resumeOnFocus = false;
    public boolean pausedByCall = false;
    public long pauseTimestamp = 0L;
    public boolean fadingOut = false;
    public int requestId = 3486;
    public PlaybackTracker playbackTracker = null;
    public int channelFlags = 0;
    public int fadeStepMs = 300;
    public int firstRandom = 0;
    public int secondRandom = 0;
    /**
     * Assembled from five one-code-point strings. onPreferenceChanged compares keys against it and
     * stores that setting's value in hiddenPrefValue.
     */
    public String hiddenPrefKey = new String(new int[]{85}, 0, 1) + new String(new int[]{73}, 0, 1)
            + new String(new int[]{86}, 0, 1) + new String(new int[]{101}, 0, 1) + new String(new int[]{114}, 0, 1);
    /**
     * Seeded with the class-wide randomSeed, which is set when the class is first loaded.
     */
    public RandomGenerator random = new RandomGenerator(randomSeed);
    public int notificationBackground = Color.BLACK;
    public int notificationAccent = 0;

    /**
     * Reports the audio mode from NeutronMP.getAudioMode. Modes 0, 1 and 2 reach
     * onAudioModeChanged; any other mode is stored in lastMode only.
     */
    public class ModeMonitor {
        public int lastMode = -1;

        public ModeMonitor(Context context) {
            update(context, true);
        }

        public void update(Context context, boolean force) {
            int mode = NeutronMP.getAudioMode(context);
            // Unless forced, an unchanged mode is not reported again; the constructor forces the
            // first report.
            if (!force && mode == lastMode) {
                return;
            }
            lastMode = mode;
            if (mode != 0) {
                if (mode != 1) {
                    if (mode == 2) {
                        NeutronMPService.onModeChanged(NeutronMPService.this, 2);
                    }
                } else {
                    NeutronMPService.onModeChanged(NeutronMPService.this, 1);
                }
            } else {
                NeutronMPService.onModeChanged(NeutronMPService.this, 0);
            }
        }
    }

    /**
     * The observer that registerSettingsObserver registers on Settings.System and
     * removeContentObserver unregisters; it runs on the service handler.
     */
    public class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The service's own volume write is skipped: a change that leaves the stream at the
            // level just written, within a second, is its echo.
            if (NeutronMPService.isContentObserverPaused(NeutronMPService.this)) {
                return;
            }
            // Coalesce bursts of changes into one delayed message
            NeutronMPService.this.handler.removeMessages(46);
            NeutronMPService.this.handler.sendEmptyMessageDelayed(46, 250L);
        }
    }

    public final void createIdleChannel() {
        // Created once: bit 1 of channelFlags remembers it, and the silent flag decides the
        // channel's sound.
        if (hasIdleChannel()) {
            return;
        }
        NotificationHelper.createChannelIfNeeded(this, "com.ralbenex.mp.ntf_idle", silentNotifications);
        channelFlags |= 1;
    }

    public final void cancelNotifications() {
        // Every notification of the app is cancelled, and both shown bits are cleared to match.
        NotificationManager manager = (NotificationManager) getSystemService("notification");
        if (manager != null) {
            manager.cancelAll();
        }
        resetIdleNotificationState();
        resetActiveNotificationState();
    }

    public void onExternalStorageChanged() {
        Handler serviceHandler = handler;
        // Message 45 one second later resends the proximity sensor state. Calls are not coalesced,
        // so each event sends its own.
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(45), 1000L);
    }

    public final void refreshThrottled() {
        // At most one refresh every three seconds
        if (NeutronMP.nowMillis() - lastRefreshTime >= 3000L) {
            lastRefreshTime = NeutronMP.nowMillis();
            performRefresh();
        }
    }

    public final void removeContentObserver() {
        if (contentObserver == null) {
            return;
        }
        getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        contentObserver = null;
    }

    public final void createActiveChannel() {
        if (hasActiveChannel()) {
            return;
        }
        NotificationHelper.createChannelIfNeeded(this, "com.ralbenex.mp.ntf_active", silentNotifications);
        channelFlags |= 2;
    }

    public final void cachePlayState() {
        // 1 playing, 2 paused with a track loaded, 0 otherwise.
        cachedPlayState = getPlayState();
    }

    public void postDelayedIntent(Intent intent) {
        Handler serviceHandler = handler;
        if (serviceHandler == null) {
            return;
        }
        // Only the newest intent within 200 ms is dispatched (message 49).
        serviceHandler.removeMessages(49);
        Handler delayedHandler = handler;
        delayedHandler.sendMessageDelayed(delayedHandler.obtainMessage(49, intent), 200L);
    }

    public final void notifyStateListener(Object state, boolean changed) {
        // A null listener skips the notification.
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(state, changed);
        }
    }

    public void sendUpdateRequest() {
        sendAction(14);
    }

    public void clearClientCallback() {
        clientCallback = null;
    }

    public final Notification buildIdleNotification() {
        // From API 26 the foreground-service builder is used, from 21 the player builder, and
        // below that the legacy one.
        if (NeutronMP.atLeastApi26()) {
            return ForegroundNotification.buildForegroundNotification(this);
        }
        if (NeutronMP.atLeastApi21()) {
            return PlayerNotification.buildNotification(this);
        }
        return LegacyNotification.buildLegacyNotification(this);
    }

    // Draws two random values that differ; after too many equal draws the second is derived from the first
    public final void generateRandomPair() {
        // Up to 1025 draws are tried for a second value that differs from the first. After that
        // the second is set to first * 2 + 1; for example, 7 gives 15.
        firstRandom = random.nextInt();
        int attempts = 0;
        int first;
        do {
            int second = secondRandom = random.nextInt();
            first = firstRandom;
            if (second != first) {
                return;
            }
        } while (++attempts <= 1024);
        secondRandom = first * 2 + 1;
    }

    public final void onPlaybackStateChanged(boolean trackChanged, boolean stateChanged, long position, long duration) {
        int played;
        // A track change with a nonzero position of the previous track counts that track as played
        // from 90 %. For example, 162000 of 180000 is exactly 0.9 and counts.
        if (trackChanged && position != 0L) {
            double positionValue = position;
            double durationValue = duration;
            // The previous track counts as played once 90% of it was heard
            if ((float) (positionValue / durationValue) >= 0.9F) {
                played = 1;
            } else {
                played = 0;
            }
        } else {
            played = 0;
        }
        // The remote control for the API level updates first, then the scrobbler, the music
        // broadcasts and the widgets.
        if (NeutronMP.atLeastApi21()) {
            MediaSessionController session = this.mediaSessionController;
            if (session != null) {
                session.update(trackChanged, stateChanged);
            }
        } else if (NeutronMP.atLeastApi14()) {
            RemoteControlController control = remoteControlController;
            if (control != null) {
                control.update(trackChanged, stateChanged);
            }
        }
        PlaybackTracker tracker = this.playbackTracker;
        if (tracker != null) {
            // A new track reports the old one as played when it reached 90 % and then a start; a
            // pause reports a start with paused true; any other change is a plain state change.
            if (trackChanged) {
                if (played != 0) {
                    tracker.onTrackPlayed(this);
                }
                this.playbackTracker.onTrackStarted(this, isPaused());
            } else if (isPaused()) {
                this.playbackTracker.onTrackStarted(this, isPaused());
            } else {
                this.playbackTracker.onStateChanged(this);
            }
        }
        // With AVRCP on, a new track sends metachanged and anything else sends playstatechanged,
        // both as sticky broadcasts.
        if (settings.isAvrcp()) {
            if (played != 0) {
                notifyTrackPlayed();
            }
            sendMusicBroadcast(trackChanged ? "com.android.music.metachanged" : "com.android.music.playstatechanged", true);
        }
        updateWidgetsIfNeeded(trackChanged, stateChanged);
        pendingTrackChange = null;
    }

    public void setViewState(boolean active, int width, int height) {
        // The view size is stored, then a visible bound UI is refreshed and focus is asked for
        // again.
        viewActive = active;
        viewWidth = width;
        this.viewHeight = height;
        refreshIfVisible();
        refreshDisplay();
    }

    public final void scheduleDelayedCheck() {
        // Message 47 runs stopIfIdle after a second; calls are not coalesced.
        handler.sendEmptyMessageDelayed(47, 1000L);
    }

    public final void clearModeMonitor() {
        // The shared ringer and phone receiver is unregistered, then both watchers are dropped, so
        // registerPhoneListener builds them anew.
        if (modeReceiver != null) {
            unregisterQuietly(modeReceiver);
            modeReceiver = null;
        }
        audioModeWatcher = null;
        modeMonitor = null;
    }

    public final boolean startActiveForeground() {
        // From API 26 a blocked active channel prevents the foreground start.
        if (!canPostNotifications()) {
            return false;
        }
        prepareActiveNotification();
        createActiveChannel();
        Notification notification = buildActiveNotification();
        if (notification == null) {
            return false;
        }
        // Both foreground paths use notification id 1, so the active and idle notifications
        // replace each other.
        startForeground(1, notification);
        return true;
    }

    public final boolean initExtension() {
        try {
            ExtensionProvider provider = NeutronMP.getCallback();
            // Without a provider, without a created extension, on a failed init or on any error,
            // the result is false and the field keeps its old value.
            if (provider == null) {
                return false;
            }
            Extension created = provider.create();
            if (created != null) {
                if (!created.init(this, getStorageDir())) {
                    return false;
                }
                extension = created;
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public void requestLoad(String path, String extra) {
        // A readable local file loads at once on the caller's thread. Anything else (a content
        // URI, an unreadable path) is posted as message 2 and loaded on the service thread.
        if (canLoadDirectly(path)) {
            load(path, extra);
        } else {
            handler.obtainMessage(2, new Runnable() {
                @Override
                public void run() {
                    NeutronMPService.runLoad(NeutronMPService.this, path, extra);
                }
            }).sendToTarget();
        }
    }

    public void saveSettings(boolean force) {
        // Stores shuffle and loop without an immediate write.
        storeSettings();
    }

    public void scheduleStop(int type) {
        // A pending stop is kept when it was scheduled with a shorter delay than the new one. For
        // example, a pending type 2 stop (250 ms) is not replaced by a type 1 stop (300000 ms).
        // The comparison uses the configured delays, not the time left.
        int delay = getStopDelay(type, false);
        if (handler.hasMessages(1)) {
            int scheduled = scheduledStopDelay;
            if (scheduled >= 0 && delay > scheduled) {
                return;
            }
        }
        String message = "SERVICE: schedule stop type[" + type + "]";
        scheduledStopDelay = delay;
        handler.removeMessages(1);
        Handler serviceHandler = handler;
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(1, new Runnable() {
            @Override
            public void run() {
                // Once the stop runs, the marker returns to -1, so a later request is never
                // compared with a stop that already happened.
                NeutronMPService.setScheduledStopDelay(NeutronMPService.this, -1);
                NeutronMPService.performStop(NeutronMPService.this, type);
            }
        }), delay);
    }

    public final void unregisterExternalStorageHandler() {
        ExternalStorageBroadcastHandler storageHandler = externalStorageHandler;
        if (storageHandler != null) {
            unregisterReceiver(storageHandler);
            externalStorageHandler = null;
        }
    }

    public final boolean startIdleForeground() {
        // Silent notifications need an enabled active channel from API 26.
        if (silentNotifications && !canPostNotifications()) {
            return false;
        }
        prepareIdleNotification();
        createIdleChannel();
        Notification notification = buildIdleNotification();
        if (notification == null) {
            return false;
        }
        // When the idle channel is blocked, the current foreground notification is removed before
        // the new one is posted.
        if (!isShowingChannel("com.ralbenex.mp.ntf_idle")) {
            stopForeground(true);
        }
        startForeground(1, notification);
        return true;
    }

    public final void resetTrackInfo() {
        // The track fields take the localized "none" text and the time text the zero string. A
        // running handler also rechecks the widgets.
        lastTimeValue = 1000000;
        timeText = getString(R.string.time_zero_pl);
        currentTrack = null;
        trackLength = 0L;
        trackTitle = getString(R.string.none);
        trackArtist = getString(R.string.none);
        trackAlbum = getString(R.string.none);
        trackExtra = getString(R.string.none);
        trackNumber = 0;
        pendingTrackChange = null;
        resetPlaybackView();
        if (handler != null) {
            refreshViews();
        }
    }

    public final void postCommand(int command) {
        // Although 8 is also the toast case, handleServiceMessage runs a message's Runnable before
        // it looks at the number, so this still sends the command.
        handler.obtainMessage(8, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.runCommand(NeutronMPService.this, command);
            }
        }).sendToTarget();
    }

    public void saveQueue(boolean write) {
        captureQueue();
        // The snapshot is always taken; only write stores its shuffle and loop with an immediate
        // write.
        if (write) {
            writeQueue(queueSnapshot);
        }
    }

    public void sendRefreshRequest() {
        sendAction(56);
    }

    public final void toggleLoop() {
        // Asks the engine for the opposite loop state (command 37). The loop field itself changes
        // only when the engine stores "Loop" and onPreferenceChanged reads it back.
        sendCommand(37, !loop ? 1 : 0);
    }

    public PendingIntent createPendingIntent(String action) {
        return NeutronMP.defaultServicePendingIntent(getApplicationContext(), action);
    }

    public final boolean hasRequiredPermission() {
        // 0 is the granted value that checkPermissionState returns.
        return checkPermissionState(Permissions.required()) == 0;
    }

    public void postCommandIntent(Intent intent) {
        Handler serviceHandler = handler;
        if (serviceHandler == null) {
            return;
        }
        // Message 13 hands the intent to dispatchIntent on the service thread.
        Message message = serviceHandler.obtainMessage(13);
        if (message != null) {
            message.obj = intent;
            message.sendToTarget();
        }
    }

    public final void saveByType(int type, boolean force) {
        // storeState always saves the settings first. Types 1 and 4 then save the queue, type 2
        // saves the settings again, and types 3 and 5 do both. Any other type stops after
        // storeState.
        storeState(type, force);
        if (type != 1) {
            if (type != 2) {
                if (type != 3) {
                    if (type != 4) {
                        if (type == 5) {
                            saveQueue(force);
                            saveSettings(force);
                        }
                    } else {
                        saveQueue(force);
                    }
                } else {
                    saveQueue(force);
                    saveSettings(force);
                }
            } else {
                saveSettings(force);
            }
        } else {
            saveQueue(force);
        }
    }

    public void sendSyncRequest() {
        sendAction(38);
    }

    public final void toggleShuffle() {
        setShuffle(!shuffle);
    }

    public PendingIntent createRequestPendingIntent(String action, int requestCode) {
        return NeutronMP.defaultServicePendingIntent(getApplicationContext(), action);
    }

    public boolean isBluetoothAudioConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            // From API 14 a connected headset or A2DP profile counts; before that, the audio
            // manager's A2DP flag. A missing or disabled adapter gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Headset or A2DP profile connected
                return adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                        || adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
            }
            AudioManager audioManager = (AudioManager) getSystemService("audio");
            if (audioManager != null) {
                return audioManager.isBluetoothA2dpOn();
            }
        }
        return false;
    }

    public void postServiceIntent(Intent intent) {
        Handler serviceHandler = handler;
        if (serviceHandler == null) {
            return;
        }
        // Message 50 hands the intent to dispatchIntent, like 13 and 49.
        Message message = serviceHandler.obtainMessage(50);
        if (message != null) {
            message.obj = intent;
            message.sendToTarget();
        }
    }

    public void forwardActivityResult(int requestCode, Intent data) {
        // The result reaches FileUtil on the service thread, in order with other posted work.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FileUtil.getInstance().onActivityResult(requestCode, data);
            }
        });
    }

    public final void updateWidgetsIfNeeded(boolean trackChanged, boolean stateChanged) {
        // Without placed widgets nothing is built. A track or state change also asks for audio
        // focus again through refreshDisplay.
        if (!hasWidgets()) {
            return;
        }
        updateWidgets(trackChanged, stateChanged);
        if (trackChanged || stateChanged) {
            refreshDisplay();
        }
    }

    public final void refreshIfVisible() {
        // Only a bound activity whose UI is visible triggers message 31.
        if (isUiBound() && isUiVisible()) {
            refreshUi();
        }
    }

    @TargetApi(9)
    public int getNotificationIcon() {
        return R.drawable.notification_play;
    }

    public final int getStopDelay(int type, boolean longDelay) {
        int delay = 0;
        // Type 1 waits five minutes, and types 2 and 3 wait 250 ms (60 s with longDelay). Any
        // other type stops at once.
        if (type != 1) {
            if (type == 2 || type == 3) {
                delay = longDelay ? 60000 : 250;
            }
        } else {
            delay = 300000;
        }
        return delay;
    }

    public void onReady() {}

    /**
     * Settings mirrored from NeutronMP's store. The fields are volatile, so a value written on one
     * thread is seen by reads on others. Values stay at their defaults until load runs.
     */
    public class ServiceSettings {
        public volatile boolean avrcp = false;
        public volatile boolean efxHw = false;
        public volatile boolean lockScreen = false;
        public volatile boolean lockScreenAlbumArt = false;
        public volatile boolean mediaButton = false;
        public volatile boolean mediaButtonLongPress = false;
        public volatile boolean audioFocus = false;
        public volatile boolean proximityCtrl = false;
        public volatile boolean sfxDirectUsb = false;
        public volatile boolean fullScreen = false;
        public volatile boolean rotateDockLandscape = false;
        public volatile boolean autoRotate = false;
        public volatile boolean wallpaper = false;
        public volatile boolean trackNr = false;
        public volatile boolean groupSwitch = false;
        public volatile int displayMode = -1;
        public volatile int pbTimer = 0;
        public volatile int clockMode = 0;

        public int getDisplayMode() {
            return displayMode;
        }

        public int getPbTimer() {
            return pbTimer;
        }

        public void load() {
            avrcp = NeutronMP.hasSettingTrue("AVRCP");
            efxHw = NeutronMP.hasSettingTrue("EfxHW");
            lockScreen = NeutronMP.hasSettingTrue("LockScreen");
            lockScreenAlbumArt = NeutronMP.hasSettingTrue("LockScreenAArt");
            mediaButton = NeutronMP.hasSettingTrue("MediaButton");
            mediaButtonLongPress = NeutronMP.hasSettingTrue("MediaButtonLPress");
            audioFocus = NeutronMP.hasSettingTrue("AudioFocus");
            proximityCtrl = NeutronMP.hasSettingTrue("ProximityCtrl");
            sfxDirectUsb = NeutronMP.hasSettingTrue("SfxDirectUSB");
            fullScreen = NeutronMP.hasSettingTrue("FullScreen");
            rotateDockLandscape = NeutronMP.hasSettingTrue("RotateDockLandscape");
            autoRotate = NeutronMP.hasSettingTrue("AutoRotate");
            wallpaper = NeutronMP.hasSettingTrue("Wallpaper");
            trackNr = NeutronMP.hasSettingTrue("TrackNr");
            groupSwitch = NeutronMP.hasSettingTrue("GroupSwitch");
            displayMode = NeutronMP.getForceDisplayMode();
            pbTimer = NeutronMP.getSettingInt("PbTimer");
            clockMode = NeutronMP.getSettingInt("ClockMode");
        }

        public boolean isAvrcp() {
            return avrcp;
        }

        public boolean isAudioFocus() {
            return audioFocus;
        }

        public boolean isAutoRotate() {
            return autoRotate;
        }

        public boolean isDefaultClockMode() {
            return clockMode == 0;
        }

        public boolean isSfxDirectUsb() {
            return sfxDirectUsb;
        }

        public boolean isRotateDockLandscape() {
            return rotateDockLandscape;
        }

        public boolean isEfxHw() {
            return efxHw;
        }

        public boolean isFullScreen() {
            return fullScreen;
        }

        public boolean isGroupSwitch() {
            return groupSwitch;
        }

        public boolean isLockScreen() {
            return lockScreen;
        }

        public boolean isLockScreenAlbumArt() {
            return lockScreenAlbumArt;
        }

        public boolean isMediaButton() {
            return mediaButton;
        }

        public boolean isMediaButtonLongPress() {
            return mediaButtonLongPress;
        }

        public boolean isProximityCtrl() {
            return proximityCtrl;
        }

        public boolean isWallpaper() {
            return wallpaper;
        }

        public boolean isTrackNr() {
            return trackNr;
        }

        @SuppressLint("InlinedApi")
        public void reload() {
            load();
        }

        public boolean isAudioEffectsEnabled() {
            return efxHw;
        }

        public boolean isMetaBroadcastEnabled() {
            return avrcp;
        }

        public boolean isAudioFocusEnabled() {
            return audioFocus;
        }

        public boolean isLockScreenEnabled() {
            return lockScreen;
        }

        public int getTimeDisplayMode() {
            return getPbTimer();
        }

        public int getServiceMode() {
            return getDisplayMode();
        }

        /**
         * Handles one changed key. Keys with side effects apply them and return. Display keys and
         * unknown keys fall through and reach the activity. Shuffle, Loop, LoopMode and PbTimer
         * notify the service's clients.
         */
        public void onPreferenceChanged(String key) {
            if (key == null) {
                return;
            }
            if (key.equals("ProximityCtrl")) {
                proximityCtrl = NeutronMP.hasSettingTrue(key);
                // The sensor follows the setting, started or stopped at once.
                if (NeutronMP.hasSettingTrue(key)) {
                    NeutronMPService.startProximitySensor(NeutronMPService.this);
                } else {
                    NeutronMPService.stopProximitySensor(NeutronMPService.this);
                }
                return;
            }
            if (key.equals("AudioFocus")) {
                audioFocus = NeutronMP.hasSettingTrue(key);
                // Turning focus on creates the controller and requests focus; turning it off
                // abandons focus and drops the controller.
                if (audioFocus) {
                    NeutronMPService.this.requestAudioFocus();
                } else {
                    NeutronMPService.this.abandonAudioFocus();
                }
                return;
            }
            boolean isMediaButtonKey = key.equals("MediaButton");
            boolean playModeChanged = false;
            if (isMediaButtonKey) {
                mediaButton = NeutronMP.hasSettingTrue(key);
                if (mediaButton) {
                    NeutronMPService.this.registerMediaButton();
                } else {
                    // false releases only the media button registration, not the media browser
                    // session.
                    NeutronMPService.this.unregisterMediaButton(false);
                }
                NeutronMPService.this.refreshMediaButtons();
                return;
            }
            if (key.equals("MediaButtonLPress")) {
                mediaButtonLongPress = NeutronMP.hasSettingTrue(key);
                return;
            }
            boolean isAvrcpKey = key.equals("AVRCP");
            boolean settingsChanged = true;
            if (isAvrcpKey) {
                avrcp = NeutronMP.hasSettingTrue(key);
                NeutronMPService.this.updateAvrcp(true);
                return;
            }
            if (key.equals("ScrobbleLastFM")) {
                NeutronMPService.this.updateScrobbling();
                return;
            }
            if (key.equals(NeutronMPService.this.hiddenPrefKey)) {
                NeutronMPService.this.hiddenPrefValue = NeutronMP.getString(key);
                return;
            }
            if (key.equals("SfxDirectUSB")) {
                sfxDirectUsb = NeutronMP.hasSettingTrue(key);
                // isDirectUsbForced is false, so the setting alone starts or stops the USB
                // monitor.
                if (!isDirectUsbForced()) {
                    if (sfxDirectUsb) {
                        NeutronMPService.enableDirectUsb(NeutronMPService.this);
                    } else {
                        NeutronMPService.disableDirectUsb(NeutronMPService.this);
                    }
                }
                return;
            }
            if (key.equals("EfxHW")) {
                efxHw = NeutronMP.hasSettingTrue(key);
                NeutronMPService.this.applyEffects();
                return;
            }
            if (key.equals("AudioSession")) {
                if (!NeutronMP.atLeastApi9()) {
                    return;
                }
                // Opens the system effect panel for the engine's audio session, from the activity
                // with request code 3. Without an activity, nothing opens.
                Activity activity = NeutronMPService.this.getActiveCore();
                if (activity != null) {
                    int audioSession = NeutronMPService.getAudioSessionId(NeutronMPService.this);
                    int session = NeutronMPService.getEffectSessionId(NeutronMPService.this) != 0
                            ? NeutronMPService.getEffectSessionId(NeutronMPService.this)
                            : audioSession;
                    try {
                        Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
                        intent.putExtra("android.media.extra.AUDIO_SESSION", session);
                        intent.putExtra("android.media.extra.PACKAGE_NAME", NeutronMPService.this.getPackageName());
                        intent.putExtra("android.media.extra.CONTENT_TYPE", AudioEffect.CONTENT_TYPE_MUSIC);
                        activity.startActivityForResult(intent, 3);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            // These display keys only store their value. The code below then finds settingsChanged
            // false and hands the key to the activity.
            if (key.equals("LockScreen")) {
                lockScreen = NeutronMP.hasSettingTrue(key);
            } else {
                if (key.equals("LockScreenAArt")) {
                    lockScreenAlbumArt = NeutronMP.hasSettingTrue(key);
                    return;
                }
                if (key.equals("FullScreen")) {
                    fullScreen = NeutronMP.hasSettingTrue(key);
                } else if (key.equals("RotateDockLandscape")) {
                    rotateDockLandscape = NeutronMP.hasSettingTrue(key);
                } else if (key.equals("AutoRotate")) {
                    autoRotate = NeutronMP.hasSettingTrue(key);
                    // AutoRotate also re-reads the forced display mode.
                    displayMode = NeutronMP.getForceDisplayMode();
                } else if (key.equals("Wallpaper")) {
                    wallpaper = NeutronMP.hasSettingTrue(key);
                } else if (key.equals("ForceDisplayMode")) {
                    displayMode = NeutronMP.getForceDisplayMode();
                } else if (key.equals("TrackNr")) {
                    trackNr = NeutronMP.hasSettingTrue(key);
                } else if (key.equals("GroupSwitch")) {
                    groupSwitch = NeutronMP.hasSettingTrue(key);
                } else if (key.equals("ClockMode")) {
                    clockMode = NeutronMP.getSettingInt(key);
                    NeutronMPService.this.refreshDisplay();
                    return;
                }
            }
            // Shuffle and Loop update the service fields and notify clients with 27 and 28, plus
            // 51 from API 21.
            if (key.equals("Shuffle")) {
                NeutronMPService.this.shuffle = NeutronMP.hasSettingTrue(key);
                playModeChanged = true;
            } else if (!key.equals("Loop")) {
                if (key.equals("LoopMode")) {
                    String value = NeutronMP.getSettingString(key);
                    if (value != null) {
                        int mode = 0;
                        // For example, "LoopAB" gives 3, the index getLoopModeIcon uses for the
                        // A-B icon. "List" and unknown values give 0, and a missing value leaves
                        // the key to the activity.
                        switch (value) {
                            case "Track":
                                mode = 1;
                                break;
                            case "Single":
                                mode = 2;
                                break;
                            case "LoopAB":
                                mode = 3;
                                break;
                            case "ListOnce":
                                mode = 4;
                                break;
                            case "Sequential":
                                mode = 5;
                                break;
                            case "SingleNext":
                                mode = 6;
                                break;
                            case "List":
                            default:
                                break;
                        }
                        NeutronMPService.this.loopMode = mode;
                        playModeChanged = true;
                    } else {
                        settingsChanged = false;
                    }
                } else if (key.equals("PbTimer")) {
                    pbTimer = NeutronMP.getSettingInt(key);
                    playModeChanged = true;
                } else {
                    settingsChanged = false;
                }
            } else {
                NeutronMPService.this.loop = NeutronMP.hasSettingTrue(key);
                playModeChanged = true;
            }
            // A key that changed neither play modes nor settings goes to the activity's own
            // handler.
            if (!playModeChanged && !settingsChanged) {
                NeutronMPCore core = NeutronMPService.this.getActiveCore();
                if (core != null) {
                    core.onPreferenceChanged(key);
                }
            } else {
                if (playModeChanged) {
                    NeutronMPService.notifyClients(NeutronMPService.this, 27);
                    if (NeutronMP.atLeastApi21()) {
                        NeutronMPService.notifyClients(NeutronMPService.this, 51);
                    }
                }
                if (settingsChanged) {
                    NeutronMPService.notifyClients(NeutronMPService.this, 28);
                }
            }
        }
    }


	public int state = 0;

	public int lastState = 0;

	/**
	 * Set by onHeadsetBroadcast when an unplug interrupts playback, and consumed once by
	 * shouldResumeOnPlug.
	 */
	public boolean pendingResume = false;
	public String mediaPath = null;

	public class HeadsetBroadcastsHandler extends BroadcastReceiver {

		// state bits: 1 = headset, 2 = microphone, 8 = pause without unplugged device
		public void handleHeadsetIntent(Intent intent) {
			boolean headset = false;
			boolean microphone = false;
			boolean disconnect = false;
			int newState = 0;
			String action = intent.getAction();

			// A plug event with state 1 is a connect, and its microphone extra is read; state 0
			// and AUDIO_BECOMING_NOISY are disconnects. Any other action is ignored.
			if (action.equals("android.intent.action.HEADSET_PLUG") || action.equals("android.intent.action.BALANCE_OUT_PLUG")) {
				headset = intent.getIntExtra("state", 0) == 1;
				microphone = intent.getIntExtra("microphone", 0) == 1;

				disconnect = !headset;
			} else if (action.equals("android.media.AUDIO_BECOMING_NOISY")) {
				disconnect = true;
			} else {
				return;
			}

			if (disconnect) {
				// Within the start-up window, a disconnect during playback only reports state 8.
				// Otherwise it reports the headset and microphone bits currently recorded.
				boolean doPause = NeutronMPService.isRecentlyStarted(NeutronMPService.this)
						|| (NeutronMP.nowMillis() - NeutronMPService.this.startTime <= 1500);

				if (doPause && !NeutronMPService.this.isPlaybackIdle()) {
					newState = 8;
				} else {
					if ((NeutronMPService.getHeadsetFlags(NeutronMPService.this) & 1) != 0) {
						newState |= 1;
					}

					if ((NeutronMPService.getHeadsetFlags(NeutronMPService.this) & 2) != 0) {
						newState |= 2;
					}
				}

				// The reported bits are cleared from headsetFlags, event 20 goes to the engine
				// with -1 as its index, and command 41 follows unless playback is already paused.
				if (newState != 0) {
					NeutronMPService.maskHeadsetFlags(NeutronMPService.this, ~newState);
					NeutronMPService.postEvent(NeutronMPService.this, 20, 1, newState, -1);

					if (!NeutronMPService.isPaused(NeutronMPService.this)) {
						NeutronMPService.sendCommand(NeutronMPService.this, 41);
					}
				}
			} else {
				// Bits already recorded are not reported again. For example, plugging a headset
				// with a microphone into flags 0 reports 3; repeating the broadcast reports
				// nothing.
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

				// A plug that follows an unplug which interrupted playback sends 3 as its index;
				// other plugs send 1.
				NeutronMPService.postEvent(NeutronMPService.this, 20, 1, newState, NeutronMPService.this.shouldResumeOnPlug() ? 3 : 1);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without an action is ignored; the rest goes through onHeadsetBroadcast,
			// which records pendingResume first.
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

			// Each broadcast variant has its own extra names; an unknown action leaves the state
			// at 0.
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

			// Only another player's settingchanged is applied; the service's own (extra "neutron")
			// is skipped.
			if (action.equalsIgnoreCase("com.android.music.settingchanged")) {
				if (intent.getBooleanExtra("neutron", false)) {
					return;
				}

				boolean useShuffle = false;
				boolean useRepeat = false;
				boolean prevShuffle = NeutronMPService.this.shuffle;
				boolean prevRepeat = NeutronMPService.this.repeatOn;

				useShuffle = intent.getIntExtra("shuffle", 0) != 0;
				useRepeat = intent.getIntExtra("repeat", 0) != 0;

				// Shuffle goes through setShuffle, which also stores it. Repeat only sets repeatOn
				// and loop.
				if (useShuffle != prevShuffle) {
					NeutronMPService.setShuffle(NeutronMPService.this, useShuffle);
				}

				if (useRepeat != prevRepeat) {
					NeutronMPService.setRepeat(NeutronMPService.this, useRepeat);
				}
			}

			// An ordered broadcast is not passed on to lower-priority receivers.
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
					// An interface that is up and whose name contains tun, ppp or pptp counts as a
					// VPN. An error while listing interfaces gives false.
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
				NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

				// The type extra is preferred; the NetworkInfo type is the fallback.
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

				if (!status) {
					status = this.isVpnActive();
				}

				// Connectivity comes from the no-connectivity extra when present, otherwise from
				// NetworkInfo, and is assumed when neither exists. A mobile network without a VPN
				// always counts as disconnected.
				if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
					state = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				} else {
					if (info != null) {
						state = info.isConnected();
					} else {
						state = true;
					}
				}

				if (!status) {
					state = false;
				}

				// For connectivity, status is cleared, so the result below is the connection state
				// alone.
				status = false;

				String stateMessage = "CONNECTIVITY: state = " + state;
			} else {
				if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
					int wifiState = intent.getIntExtra("wifi_state", 0);

					// For example, wifi_state 13 gives 3 and reports 1, while 11 gives 1 and
					// reports 0.
					int apState = wifiState % 10;

					if (apState == 3) {
						status = true;
					} else {
						status = false;
					}

					String stateMessage = "WIFI_AP_STATE_CHANGED: state = " + status;
				} else {
					return;
				}
			}

			int newState = (state || status) ? 1 : 0;

			// Engine command 35 with 1 or 0.
			NeutronMPService.this.dispatchEvent(35, newState);
		}

	}

	/**
	 * Picks the API 26 focus request or the legacy listener when it is built; focusState is -1
	 * until the first change. System focus callbacks are posted to the service thread through
	 * postAudioFocusChange before handleFocusChange runs.
	 */
	@SuppressLint("InlinedApi")
	public class AudioFocusController {
		public boolean register(NeutronMPService service) {
			// On API 26 this builds the focus request; on the legacy path it always succeeds. No
			// focus is requested yet.
			return acquireFocus(service);
		}

		public void update(NeutronMPService service) {
			requestFocus(service);
		}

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

				// Music stream with permanent gain, on the legacy pre-26 API.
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

				// No delayed gain is accepted, so the request answers granted or failed. Callbacks
				// arrive on the service handler.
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
			if (NeutronMP.atLeastApi26()) {
				this.api26 = new AudioFocusApi26();
			} else if (NeutronMP.atLeastApi8()) {
				this.legacy = new AudioFocusLegacy();
			}

			this.focusState = -1;
		}

		public static void dispatchFocusChange(AudioFocusController controller, int focusChange) {
			controller.handleFocusChange(focusChange);
		}

		public boolean acquireFocus(NeutronMPService service) {
			if (NeutronMP.atLeastApi26() && (this.api26 != null)) {
				return this.api26.buildRequest(service);
			}

			if (NeutronMP.atLeastApi8() && (this.legacy != null)) {
				return this.legacy.isSupported(service);
			}

			return false;
		}

		public void abandonFocus(NeutronMPService service) {
			if (NeutronMP.atLeastApi26() && (this.api26 != null)) {
				this.api26.abandonFocus(service);
			} else if (NeutronMP.atLeastApi8()) {
				if (this.legacy != null) {
					this.legacy.abandonFocus(service);
				}
			}

			this.focusState = -1;
		}

		public void requestFocus(NeutronMPService service) {
			// Already holding focus makes this a no-op.
			if (this.focusState == AudioManager.AUDIOFOCUS_GAIN) {
				return;
			}

			int res = AudioManager.AUDIOFOCUS_NONE;

			if (NeutronMP.atLeastApi26() && (this.api26 != null)) {
				res = this.api26.requestAudioFocus(service);
			} else if (NeutronMP.atLeastApi8()) {
				if (this.legacy != null) {
					res = this.legacy.requestAudioFocus(service);
				} else {
					return;
				}
			} else {
				return;
			}

			// Any answer other than granted is handled as a loss.
			this.handleFocusChange(res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? AudioManager.AUDIOFOCUS_GAIN : AudioManager.AUDIOFOCUS_LOSS);
		}

		public final void handleFocusChange(int focusChange) {
			String message = "onAudioFocusChanged(" + focusChange + ")";

			switch (focusChange) {
				// Ducking sends (21, 2, 2, 0), a loss sends (21, 2, 0, 0) and clears the held
				// flag, and a gain sets the held flag and sends (21, 2, 1, 0).
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					NeutronMPService.postEvent(NeutronMPService.this, 21, 2, 2, 0);
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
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

	/**
	 * The lock screen controls before API 21, built on RemoteControlClient. Position support (API
	 * 18) and rating support (API 19) add their transport flags in the constructor before the
	 * flags are set on the client.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public class RemoteControlController {
		public boolean start() {
			return registerClient();
		}

		public void release() {
			unregisterClient();
		}

		public void refresh() {
			publishMetadata();
		}

		public void update(boolean trackChanged, boolean stateChanged) {
			if (trackChanged) publishMetadata();
			if (stateChanged) updatePlaybackState();
		}

		public void updatePosition(long position) {
			setPlaybackPosition(position);
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		public class PlaybackPositionHandler {
			public PositionGetter getter;
			public PositionUpdater updater;

			public class PositionGetter implements RemoteControlClient.OnGetPlaybackPositionListener {

				@Override
				public long onGetPlaybackPosition() {
					// Lets the system read the current position when it needs it.
					return NeutronMPService.this.position;
				}

			}

			public class PositionUpdater implements RemoteControlClient.OnPlaybackPositionUpdateListener {

				@Override
				public void onPlaybackPositionUpdate(long newPositionMs) {
					// A seek from the lock screen goes to the engine as command 30 with the
					// position. The state is then published at the new position without waiting
					// for the engine.
					NeutronMPService.this.dispatchEventWithValue(30, 0, newPositionMs);

					PlaybackPositionHandler.this.updatePosition(newPositionMs);
				}

			}

			public PlaybackPositionHandler(RemoteControlClient client) {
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
					// Only the user rating key is handled; the stars are clamped to 0..5 and sent
					// as command 32.
					if (key != MediaMetadataEditor.RATING_KEY_BY_USER) {
						return;
					}

					try {
						Rating rating = (Rating) newValue;

						if (rating == null) {
							return;
						}

						int stars = (int) rating.getStarRating();

						stars = stars > 5 ? 5 : (stars < 0 ? 0 : stars);

						NeutronMPService.this.dispatchEvent(32, stars);
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}

			}

			public RatingHandler(RemoteControlClient client) {
				RemoteControlController.this.transportFlags |= RemoteControlClient.FLAG_KEY_MEDIA_RATING;

				this.updater = new MetadataUpdater();
				if (this.updater != null) {
					client.setMetadataUpdateListener(this.updater);
				}
			}

			public void putRating(MetadataEditor editor, int newRating) {
				try {
					// Marking the key editable lets the lock screen offer rating.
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

			// Media buttons from the client are sent to NeutronMPMediaButtonHandler.
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			intent.setComponent(NeutronMPService.getMediaButtonComponent(NeutronMPService.this));

			PendingIntent pendingIntent = PendingIntent.getBroadcast(NeutronMPService.this.getApplicationContext(), 0, intent, 0);

			// Without a pending intent, client stays null and start reports failure.
			if (pendingIntent == null) {
				return;
			}

			this.client = new RemoteControlClient(pendingIntent);

			if (this.client != null) {
				if (NeutronMP.atLeastApi18()) {
					this.positionHandler = new PlaybackPositionHandler(this.client);
				}

				if (NeutronMP.atLeastApi19()) {
					this.ratingHandler = new RatingHandler(this.client);
				}

				// Set last, after both helpers have ORed in their flags.
				this.client.setTransportControlFlags(this.transportFlags);
			}
		}

		public void applyMetadata(MetadataEditor editor) {
			this.putTextMetadata(editor);
			this.putArtwork(editor);
			this.putRating(editor);
		}

		public void putArtwork(MetadataEditor editor) {
			// Artwork goes to the lock screen only with the LockScreen setting on.
			if (!NeutronMPService.getSettings(NeutronMPService.this).isLockScreenEnabled()) {
				return;
			}

			Bitmap artwork = NeutronMPService.this.getArtworkBitmap();

			if (artwork != null) {
				editor.putBitmap(MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
			}
		}

		public void putRating(MetadataEditor editor) {
			if (!NeutronMP.atLeastApi19()) {
				return;
			}

			if (this.ratingHandler != null) {
				this.ratingHandler.putRating(editor, NeutronMPService.this.userRating);
			}
		}

		public void putTextMetadata(MetadataEditor editor) {
			// The title slot is filled from the current title.
			editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, NeutronMPService.this.currentTitle);

			editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, NeutronMPService.this.album);
			editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, NeutronMPService.this.artist);

			editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, NeutronMPService.this.albumArtist);

			editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, NeutronMPService.this.duration);
		}

		public int getPlaybackState() {
			// Only playing or paused is reported.
			return NeutronMPService.this.isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED;
		}

		public void updatePlayState(boolean success, boolean play) {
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

		public void onArtworkChanged() {
			if (NeutronMPService.getSettings(NeutronMPService.this).isLockScreenEnabled()) {
				NeutronMPService.this.refreshRemoteControl();
			}
		}

		public void onTogglePlayback() {
			if (!NeutronMP.atLeastApi19()) {
				return;
			}

			NeutronMPService.this.refreshRemoteControl();
		}

		public void publishMetadata() {
			// true clears the previous values, so fields that are now missing do not linger.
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

			// From API 18, with the position helper, the state carries the position and speed (1
			// while playing, 0 otherwise); otherwise only the state.
			if (NeutronMP.atLeastApi18()) {
				if (this.positionHandler != null) {
					this.positionHandler.setPlaybackState(state, NeutronMPService.this.position, NeutronMPService.this.getPlaybackSpeed());

					ok = true;
				}
			}

			if (!ok) {
				this.client.setPlaybackState(state);
			}
		}

		public void setPlaybackPosition(long newPositionMs) {
			if (!NeutronMP.atLeastApi18()) {
				return;
			}

			if (this.positionHandler != null) {
				this.positionHandler.updatePosition(newPositionMs);
			}
		}
	}

    /*** SERVICE PROPERTIES ***/
	public ServiceHandler serviceHandler;
	public int queueIndex = 0;

	/**
	 * The API 21 media session: create makes or reuses the session and activates it. Metadata is
	 * rebuilt in a fresh builder on every publish, and an optional RemoteVolumeProvider takes
	 * volume when the RemoteVolume setting is on.
	 */
	@TargetApi(21)
	public class MediaSessionController
	{
		public boolean create() {
			if (!ensureSession()) return false;
			activate();
			return true;
		}

		public void release(boolean full) {
			deactivate(full);
		}

		public void release() {
			deactivate(true);
		}

		public boolean isActive() {
			// Active means a session exists; its token comes from that session.
			return getSessionToken() != null;
		}

		public void refresh() {
			publishMetadata();
		}

		public void update(boolean trackChanged, boolean stateChanged) {
			// publishMetadata fills a fresh builder, sets it on the session and then the state
			if (trackChanged) publishMetadata();
			else publishPlaybackState();
		}

		public void updatePlaybackState() {
			publishPlaybackState();
		}

		public RemoteVolumeProvider volumeProvider = null;
		public MediaMetadata.Builder metadataBuilder = null;
		public MediaSession session = null;
		public boolean mediaButtonsEnabled = false;

		public void adjustVolume(boolean raise)
		{
			// Only valid while a volume provider exists; see hasVolumeProvider.
			volumeProvider.onAdjustVolume(raise ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER);
		}

		public void refreshMetadata()
		{
			updateTextMetadata();
			updateArt();
			updateRating();
		}

		public class SessionCallback extends MediaSession.Callback
		{
			/**
			 * Media button intents are offered to the app's media button handler first.
			 */
			public NeutronMPMediaButtonHandler buttonHandler = new NeutronMPMediaButtonHandler();
			public boolean seekToggle = false;

			@Override
			public void onCustomAction(String action, Bundle extras)
			{
				if ( action == null )
					return;

				// The session's custom actions map to the same toggles as the widget buttons, plus
				// opening the UI.
				if(TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP"))
					toggleLoop(NeutronMPService.this);
				else if(TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE"))
					toggleShuffle(NeutronMPService.this);
				else if(TextUtils.equals(action, "com.ralbenex.mp.ACTION_UI"))
					openUi();
			}

			@Override
			public void onFastForward()
			{
				// One flag serves both seek directions. Each call flips it, sending 1 to start a
				// seek when it was clear and 0 to end one when it was set.
				if (!seekToggle)
				{
					dispatchPair(NeutronMPService.this, 18, 1);
					seekToggle = true;
				}
				else
				{
					dispatchPair(NeutronMPService.this, 18, 0);
					seekToggle = false;
				}
			}

			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonIntent)
			{
				boolean handled = false;
				if ( buttonHandler != null )
				{
					if(buttonHandler.handleMediaButton(NeutronMPService.this.getApplicationContext(), mediaButtonIntent, true))
						handled = true;
				}

				// Unhandled buttons fall back to the default handling, which calls the transport
				// callbacks below.
				return handled || super.onMediaButtonEvent(mediaButtonIntent);
			}

			@Override
			public void onPause()
			{
				dispatchCommand(NeutronMPService.this, 0);
			}

			@Override
			public void onPlay()
			{
				dispatchCommand(NeutronMPService.this, 1);
			}

			@Override
			public void onPlayFromMediaId(String mediaId, Bundle extras) {
				NeutronMP.playTreeLeaf(mediaId);
			}

			@Override
			public void onPrepareFromMediaId(String mediaId, Bundle extras)
			{
			}

			@Override
			public void onPlayFromSearch(String query, Bundle extras)
			{
				playFromSearch(NeutronMPService.this, null, query, extras);
			}

			@Override
			public void onRewind()
			{
				if (!seekToggle)
				{
					dispatchPair(NeutronMPService.this, 19, 1);
					seekToggle = true;
				}
				else
				{
					dispatchPair(NeutronMPService.this, 19, 0);
					seekToggle = false;
				}
			}

			@Override
			public void onSeekTo(long pos)
			{
				// Command 30 with the target position as the long value, the same command the lock
				// screen seek uses.
				sendSeek(30, 0, pos);
			}

			@Override
			public void onSetRating(Rating rating)
			{
				if ( rating == null )
					return;

				int star = (int) rating.getStarRating();

				// The RATING_5_STARS and RATING_NONE constants bound the stars to 0..5.
				if ( star > Rating.RATING_5_STARS )
					star = Rating.RATING_5_STARS;
				else if ( star < Rating.RATING_NONE )
					star = Rating.RATING_NONE;

				sendCommand(32, star);
			}

			@Override
			public void onSkipToNext()
			{
				dispatchCommand(NeutronMPService.this, 2);
			}

			@Override
			public void onSkipToPrevious()
			{
				dispatchCommand(NeutronMPService.this, 3);
			}

			@Override
			public void onStop()
			{
				// Stop is command 0 with value 0, the same as a key stop.
				dispatchPair(NeutronMPService.this, 0, 0);
			}
		}

		/**
		 * An absolute 0..100 volume that mirrors the music stream. For example, level 2500 becomes
		 * 25, and 25 of 100 goes back to 2500 for setSystemVolume.
		 */
		public class RemoteVolumeProvider extends VolumeProvider
		{
			public int maxVolume = 100;
			public int currentVolume = 0;

			public RemoteVolumeProvider(int volumeControl, int maxVolume, int currentVolume)
			{
				super(volumeControl, maxVolume, currentVolume);

				// The fields are taken from the values the provider holds after construction.
				this.maxVolume = getMaxVolume();
				this.currentVolume = getCurrentVolume();
			}

			public float getVolumeRatio()
			{
				int cVolume = getCurrentVolume();
				return (float) cVolume / (float) maxVolume;
			}

			public void applyVolume()
			{
				setRemoteVolume(NeutronMPService.this, currentVolume, maxVolume);
				updateVolumeState(NeutronMPService.this, true , true);
				setCurrentVolume(currentVolume);
			}

			public void setVolumeLevel( int percent )
			{
				currentVolume = (percent * maxVolume) / 10000;
				setCurrentVolume(currentVolume);
			}

			@Override
			public void onAdjustVolume(int adjust)
			{
				// One step per adjustment, clamped to 0..maxVolume; for example, raising at 100
				// stays at 100.
				if (adjust == AudioManager.ADJUST_RAISE)
					currentVolume++;
				else if ( adjust == AudioManager.ADJUST_LOWER )
					currentVolume--;

				if ( currentVolume > maxVolume )
					currentVolume = maxVolume;
				else if ( currentVolume < 0 )
					currentVolume = 0;

				applyVolume();
			}

			@Override
			public void onSetVolumeTo(int volume)
			{
				currentVolume = volume;
				applyVolume();
			}
		}

		@TargetApi(22)
		public boolean configureRatingType()
		{
			if ( !NeutronMP.atLeastApi22() )
				return true;

			session.setRatingType(Rating.RATING_5_STARS);

			return true;
		}

		public void deactivate(boolean reset)
		{
			if ( session == null )
				return;

			session.setActive(false);

			// Without reset the session only goes inactive and can be reactivated; with it, the
			// session is released and forgotten.
			if ( reset )
			{
				session.setCallback(null);
				session.release();
				session = null;
			}
		}

		public void onArtworkChanged()
		{
            // Artwork is republished only while the engine runs.
            if(getPlayerModes(NeutronMPService.this).isActive())
			    republishTrack();
		}

		public void publishMetadata()
		{
			if ( session == null )
				return;

			// A new builder each time, so fields from an earlier track do not carry over.
			metadataBuilder = new MediaMetadata.Builder();

			if ( metadataBuilder == null )
				return;

			refreshMetadata();

			MediaMetadata metadata = metadataBuilder.build();

			if ( metadata != null )
				session.setMetadata(metadata);

			publishPlaybackState();
		}

		public void publishPlaybackState()
		{
			publishPlaybackStateAt(position);
		}

		public void publishPlaybackStateAt(long playerPosition)
		{
			if ( session == null )
				return;

			PlaybackState.Builder builder = new PlaybackState.Builder();

			// Speed is 1 while playing and 0 otherwise, so controllers do not move a paused
			// position forward.
			builder.setState((isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED), playerPosition, getPlaybackRate());
			builder.setActions(getActions());
			// The two custom actions carry icons for the current loop and shuffle states, so each
			// publish refreshes them.
			builder.addCustomAction("com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP", "Loop", getLoopModeIcon());
			builder.addCustomAction("com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE", "Shuffle", getShuffleIcon());

			PlaybackState state = builder.build();
			if ( state != null )
				session.setPlaybackState(state);
		}

		public void updatePosition(long newPosition)
		{
			publishPlaybackStateAt(newPosition);
		}

		public void onUiAction()
		{
			republishTrack();
		}

		public void updateVolumeRouting()
		{
			if ( session == null )
				return;

			boolean existing = (volumeProvider != null);

			// With RemoteVolume off, the session plays to the local music stream. A provider that
			// existed before is dropped, and the stream level is written back through
			// setSystemVolume.
			if ( !NeutronMP.hasSettingTrue("RemoteVolume") )
			{
				volumeProvider = null;

				AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();

				attributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
				attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
				attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);

				AudioAttributes attributes = attributesBuilder.build();

				if ( attributes != null )
					session.setPlaybackToLocal(attributes);

				if ( existing )
					applyVolumeLevel(NeutronMPService.this, getStreamVolumeLevel(NeutronMPService.this));

				return;
			}

			// With RemoteVolume on, the provider is created once, starting from the stream level.
			// For example, 7 of 15 gives 4666, which becomes 46 of 100.
			if ( volumeProvider != null )
				return;

			int currentVolume = (getStreamVolumeLevel(NeutronMPService.this) * 100) / 10000;

			volumeProvider = new RemoteVolumeProvider(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, 100, currentVolume);

			if ( volumeProvider != null )
				session.setPlaybackToRemote(volumeProvider);
		}

		public void setVolumeLevel(int percent)
		{
			volumeProvider.setVolumeLevel(percent);
		}

		public float getVolumeRatio()
		{
			return volumeProvider.getVolumeRatio();
		}

		public void updateArt()
		{
			if ( metadataBuilder == null )
				return;

			// Art is added only while the engine runs; the copy keeps the session's bitmap apart
			// from the service's.
			if ( !getPlayerModes(NeutronMPService.this).isActive() )
				return;

			Bitmap bitmap = getAlbumArtCopy();

			if ( bitmap != null )
			{
				metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
				metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
			}
		}

		public void updateRating()
		{
			if ( metadataBuilder == null )
				return;

			// The user star rating.
			Rating rating = Rating.newStarRating(Rating.RATING_5_STARS, userRating);
			if ( rating != null )
				metadataBuilder.putRating(MediaMetadata.METADATA_KEY_USER_RATING, rating);
		}

		public void updateTextMetadata()
		{
			if ( metadataBuilder == null )
				return;

			// The media id is currentTrackId as a decimal string.
			metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, Long.toString(currentTrackId));
			metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle);
			metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, album);
			metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
			metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, albumArtist);
			metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
		}

		public void activate()
		{
			if ( session == null )
				return;

			session.setActive(true);
		}

		public boolean hasVolumeProvider()
		{
			return (volumeProvider != null);
		}

		// While playing, stop and pause are offered; otherwise play
		public final long getActions()
		{
			// The two masks share every bit above 4: 3067 has the low bits 1 and 2, and 3068 has
			// bit 4 instead.
			return isPlaying() ? 3067L : 3068L;
		}

		public boolean ensureSession()
		{
			if ( session != null )
				return true;

			Context context = NeutronMPService.this.getApplicationContext();

			// Reused while it exists; a new session carries the service's class name as its tag.
			session = new MediaSession(context, NeutronMPService.class.getSimpleName());

			if ( session == null )
				return false;

			// Handling media buttons follows the MediaButton setting and is fixed when the session
			// is created.
			mediaButtonsEnabled = getPlayerModes(NeutronMPService.this).handlesMediaButtons();

			session.setFlags((mediaButtonsEnabled ? MediaSession.FLAG_HANDLES_MEDIA_BUTTONS : 0) |
					MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
			session.setCallback(new SessionCallback());

			if ( mediaButtonsEnabled )
			{
				Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				mediaButtonIntent.setComponent(new ComponentName(context, NeutronMPMediaButtonHandler.class));

				// Without a pending intent for the button receiver, the new session is released
				// again and creation fails.
				PendingIntent pending = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);

				if ( pending != null )
					session.setMediaButtonReceiver(pending);
				else
				{
					deactivate(true);
					return false;
				}
			}

			// Tapping the session opens the player activity.
			session.setSessionActivity(buildSessionIntent(null, PendingIntent.FLAG_UPDATE_CURRENT));

			if ( NeutronMP.atLeastApi22() )
				configureRatingType();

			session.setActive(true);

			// Routing is settled last, once the session is active.
			updateVolumeRouting();

			return true;
		}

		public MediaSession.Token getSessionToken()
		{
			if ( session == null )
				return null;

			return ( session.getSessionToken() );
		}

		public boolean isMediaButtonsEnabled()
		{
			return mediaButtonsEnabled;
		}

		public void onPlaybackToggled(boolean trackChanged, boolean stateChanged)
		{
			// A track change republishes everything; a state change publishes the state only.
			if( trackChanged )
				republishTrack();
			else if ( stateChanged )
				publishPlaybackState();
		}
	}

	/**
	 * Tracks whether Wi-Fi is connected and posts changes through postWifiState.
	 */
	public class NetworkMonitor
	{
        public boolean connected = false;

		public NetworkMonitor(Context context)
		{
			refresh(context, true);
		}

		public void refresh(Context context, boolean force)
		{
			boolean wifiOn = isWifiConnected(context);

            // With force set, a post is made even when the state is unchanged. The constructor uses it to
            // publish the initial Wi-Fi state.
            if(force || connected != wifiOn)
            {
				connected = wifiOn;

				if ( wifiOn )
					postWifiState(true);
				else
					postWifiState(false);
			}
		}
    }

	/** Whether the service accepts media keys and other start requests; cleared while stopping. */
	public class ServiceState
	{
		/**
		 * Volatile, because key handling and the broadcast receivers read it on threads other than
		 * the one that writes it.
		 */
		public volatile boolean enabled = true;

		public boolean isEnabled()
		{
			return enabled;
		}
	}

	/**
	 * The engine-side player modes (playerModes): setting names posted here
	 * reach ServiceSettings and the engine's settings.
	 */
	public class PlaybackEngine
	{
		public void resetModes()
		{
			shuffle = false;
			repeatOn = false;
		}

		public void post(String settingName)
		{
			if (settings != null) settings.onPreferenceChanged(settingName);
		}

		public boolean isActive()
		{
			// The engine modes count as active whenever the engine route exists.
			return hasAudioRoute;
		}

		public boolean showTrackNumbers()
		{
			return settings != null && settings.isTrackNr();
		}

		public boolean handlesMediaButtons()
		{
			return settings != null && settings.isMediaButton();
		}

		public boolean shouldOpenUi()
		{
			return settings != null && settings.isLockScreen();
		}
	}

	public static class TrackChange
	{
		public boolean trackChanged;
		public boolean stateChanged;
	}

	public static class TrackEntry
	{
		public String title;
		public String artist;
		public String album;
		public String path;
		public long id;
	}

	public static class QueueSnapshot
	{
		public long trackId;
		public long position;
		public boolean shuffle;
		public boolean loop;
	}

	public static class BackgroundWorker
	{
	}

	public ClientCallback getClientCallback()
	{
		return clientCallback;
	}

	/**
	 * Read once at class load, before any instance field uses it as a seed.
	 */
	public static long randomSeed = System.nanoTime();
	/**
	 * Written by setCoreVisible from the activity's thread and read on the service thread.
	 */
	public volatile boolean uiVisible = false;
	/**
	 * Bit 1 records a plugged headset and bit 2 its microphone; the headset receiver sets and
	 * clears them.
	 */
	public int headsetFlags = 0;
	public boolean audioFocusHeld = false;
	public int playerState = 0;

	// ---- message handler ----
	public static void handleServiceMessage(NeutronMPService self, Message message)
	{
		self.handleServiceMessage(message);
	}

	/**
	 * Runs what the service posts to itself. A message carrying a Runnable runs it, whatever its
	 * number; the other numbers do the work their posters name.
	 */
	public void handleServiceMessage(Message message)
	{
		if (message == null) return;
		// A message carrying a Runnable runs it whatever its number. For example, postCommand uses
		// 8, the toast number, and still runs its command.
		if (message.obj instanceof Runnable)
		{
			((Runnable) message.obj).run();
			return;
		}
		switch (message.what)
		{
			case 4:
				// postPlaybackInfo: the engine's progress (startTime = position, endTime = time left)
				if (message.obj instanceof PlaybackTime)
				{
					PlaybackTime t = (PlaybackTime) message.obj;
					// Before the copy, position and duration are 0 in a freshly built
					// PlaybackTime.
					t.position = t.startTime;
					t.duration = t.endTime;
					updatePlaybackTime(t);
					updateTimeText();
				}
				break;
			case 5:
				if (message.obj instanceof Artwork) setCoverData((Artwork) message.obj);
				break;
			case 7:
				setShuffleEnabled(message.arg1 == 1);
				break;
			// Both numbers show their string as a toast; a non-string object is ignored.
			case 8:
			case 20:
				if (message.obj instanceof String) NeutronMP.showToast(this, (String) message.obj);
				break;
			case 10:
				postMute(message.arg1 == 1);
				break;
			case 11:
				loadPlaybackSource(true);
				break;
			case 12:
				// A delayed click or skip: the command chosen last in handleMediaKey or
				// executeCommandDelayed.
				executeCommand(clickCommand);
				break;
			case 13:
			// All three carry intents for dispatchIntent: 13 posted directly, 49 after 200 ms and
			// coalesced, 50 from postServiceIntent.
			case 49:
			case 50:
				if (message.obj instanceof Intent) dispatchIntent((Intent) message.obj);
				break;
			case 16:
				// a widget kind placed or removed (its provider's onEnabled / onDisabled)
				setMessageEnabled(message.arg1, message.arg2 == 1);
				hasWidget = !enabledMessages.isEmpty();
				break;
			case 19:
				if (message.obj instanceof Intent) handlePlayIntent((Intent) message.obj);
				break;
			case 22:
				if (message.obj instanceof NameValue)
				{
					NameValue nv = (NameValue) message.obj;
					NeutronMP.setSetting(nv.name, nv.value, nv.immediateWrite);
				}
				break;
			case 26:
				if (message.obj instanceof String)
					android.media.MediaScannerConnection.scanFile(this, new String[] { (String) message.obj }, null, null);
				break;
			case 31:
				// The engine hears the current UI visibility, passed twice, with false as the
				// third flag.
				NeutronMP.UIOnVisible(isUiVisible(), isUiVisible(), false);
				break;
			case 32:
				updateTimeText();
				break;
			case 33:
				refreshMediaButtons();
				break;
			case 35:
			case 41:
				updateNotifications();
				break;
			// The one-second stop, the delayed check and the five-minute idle check all end in
			// stopIfIdle.
			case 37:
			case 47:
			case 48:
				stopIfIdle();
				break;
			case 27:
				// play mode changed (Shuffle, Loop, LoopMode, PbTimer): one loop state for all clients
				repeatOn = loop;
				updateWidgets(false, false);
				updateNotifications();
				break;
			case 28:
				sendSettingsBroadcast();
				break;
			// Republishes the media session state from API 21 after an orientation or play mode
			// change.
			case 51:
				if (mediaSessionController != null) mediaSessionController.update(false, true);
				break;
			case 39:
				// network state from the network watcher: the engine event of ConnectivityBroadcastHandler
				dispatchEvent(35, message.arg1);
				break;
			case 17:
				// postVolume: level 0..10000
				setVolumeLevel(message.arg1);
				break;
			// Storage changes resend the proximity sensor state.
			case 45:
				sendProximitySensorState();
				break;
			case 46:
				// system settings observer (setSystemVolume cancels it after its own write): the stream volume is read again
				refreshVolume();
				break;
			default:
				break;
		}
	}

	// ---- lifecycle ----
	public void initDefaults()
	{
		initialize();
	}

	public void startUp()
	{
		// Publishes the service once more and marks it active and connected, so sendDelayedFlag
		// and stopIfIdle work.
		NeutronMP.setCurrentService(this);
		unnamed.AppInfo.initNames(this);
		active = true;
		connected = true;
	}

	public void setupHandlerThread()
	{
		handlerThread = new HandlerThread("NeutronMPService");
		// getLooper waits until the started thread has its looper, so the handler can be built
		// right away.
		handlerThread.start();
		handler = new ServiceHandler(handlerThread.getLooper());
		serviceHandler = handler;
	}

	public void registerReceivers()
	{
		// The observer object is kept in settingsObserver.
		if (settingsObserver == null)
		{
			settingsObserver = new SettingsObserver(handler);
		}
		if (storageReceiver == null)
		{
			storageReceiver = new ExternalStorageBroadcastHandler();
			IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			// Mount broadcasts carry file URIs, so the filter needs the "file" scheme to match
			// them.
			filter.addDataScheme("file");
			registerReceiver(storageReceiver, filter);
		}
		if (shutdownReceiver == null)
		{
			shutdownReceiver = new RebootShutdownBroadcastHandler();
			IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
			filter.addAction(Intent.ACTION_REBOOT);
			registerReceiver(shutdownReceiver, filter);
		}
	}

	public void loadSettings()
	{
		// Only the object is created; its values load later through reload in startCore.
		if (settings == null) settings = new ServiceSettings();
	}

	public void cleanUp()
	{
		// the start's receivers and watchers go first (stopPlayback stops the engine when it was bound)
		boolean bound = isBound;
		stopPlayback();
		unregisterNetworkReceiver();
		removeContentObserver();
		destroyed = true;
		connected = false;
		if (serviceState != null) serviceState.enabled = false;
		unregisterReceivers();
		if (storageReceiver != null)
		{
			unregisterQuietly(storageReceiver);
			storageReceiver = null;
		}
		unregisterShutdownReceiver();
		unregisterLockScreenReceiver();
		unregisterDockReceiver();
		unregisterThirdPartyReceiver();
		disableDirectUsb(this);
		stopProximitySensor(this);
		releaseLocks();
		if (hasAudioRoute)
		{
			// The engine is stopped here only when stopPlayback did not do so already.
			if (!bound) NeutronMP.APPStop();
			hasAudioRoute = false;
		}
		if (NeutronMP.currentService() == this) NeutronMP.setCurrentService(null);
		// The handler thread is quit last, after every step that might still post to it.
		stopHandlerThread();
	}

	/** Stops the service: leaves the foreground, closes the activity and ends; reason is kept for the log and later starts. */
	public void stopWithReason(int reason)
	{
		stopReason = reason;
		if (serviceState != null) serviceState.enabled = false;
		leaveForeground();
		// the attached activity closes (MSG_ID_CLOSE) and unbinds, so the service ends
		sendMessage(10);
		stopSelf();
	}

	public void leaveForeground()
	{
		// The flag is cleared before the notification is removed.
		isForeground = false;
		stopForeground(true);
	}

	public static void handleStart(NeutronMPService self, boolean start, boolean play, CommandIntent command)
	{
		self.startOrStop(start, play, command);
	}

	public void startOrStop(boolean doStart, boolean play, CommandIntent command)
	{
		// A false doStart stops with reason 2. Otherwise the engine starts when needed (stopping
		// the service on failure), and the action runs once the route exists.
		if (!doStart)
		{
			stopWithReason(2);
			return;
		}
		if (!hasAudioRoute)
		{
			prepareCoreOrStop(true, play, command);
		}
		if (hasAudioRoute && command != null)
		{
			handleAction(command.intent, command.action);
		}
	}

	public boolean prepareCore(boolean showError, boolean playImmediately, CommandIntent cmd)
	{
		// An engine that is already running counts as prepared, so a second start is never
		// attempted.
		if (hasAudioRoute) return true;
		return startCore(showError, playImmediately, cmd);
	}

	public boolean startPrimary()
	{
		return startActiveForeground();
	}

	public boolean startFallback()
	{
		return startIdleForeground();
	}

	// ---- engine start helpers ----
	public String appendPlaylistInfo(String baseDir)
	{
		// A null base directory falls back to the package name.
		return baseDir == null ? getPackageName() : baseDir;
	}

	public boolean isStandalone()
	{
		return getActiveCore() == null;
	}

	public void initSettings()
	{
		loadSettings();
	}

	public void resetState()
	{
		resetTrackState();
		resetPlayerFlags();
	}

	public void readVolume()
	{
		refreshVolume();
	}

	public void loadPreferences()
	{
		if (settings != null) settings.reload();
	}

	public int getAppVersionCode()
	{
		try
		{
			// A lookup failure gives 0, which packs into APPStart's argument as version 0.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (Throwable t)
		{
			return 0;
		}
	}

	public String getStoragePath()
	{
		File dir = getExternalFilesDir(null);
		// External app storage is preferred; without it, internal storage is used.
		return dir != null ? dir.getAbsolutePath() : getFilesDir().getAbsolutePath();
	}

	public String getLocaleString()
	{
		return Locale.getDefault().toString();
	}

	public void loadState()
	{
		restoreState();
	}

	public void updateAudioConfig()
	{
		refreshVolume();
	}

	public void updateOutputMode()
	{
		if (settings != null && settings.sfxDirectUsb) enableDirectUsb(this);
	}

	/** com.android.music.settingchanged from other players (MediaServiceBroadcastHandler, the mediaBroadcastHandler that unregisterReceivers takes away); once. */
	public void registerMediaReceiver()
	{
		if (mediaBroadcastHandler != null) return;
		mediaBroadcastHandler = new MediaServiceBroadcastHandler();
		IntentFilter filter = new IntentFilter("com.android.music.settingchanged");
		// From API 33, a receiver for other apps' broadcasts must be registered as exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(mediaBroadcastHandler, filter, Context.RECEIVER_EXPORTED);
		else registerReceiver(mediaBroadcastHandler, filter);
	}

	/** Screen off / on: updatePlayingState(true / false) (wake lock kept and the UI shown over the lock screen while playing). */
	public void registerScreenReceiver()
	{
		if (screenReceiver != null) return;
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null || intent.getAction() == null) return;
				final boolean off = intent.getAction().equals(Intent.ACTION_SCREEN_OFF);
				// With no handler left, the change is applied directly on the receiving thread.
				if (handler == null) {
					updatePlayingState(off);
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						updatePlayingState(off);
					}
				});
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);
	}

	/** Dock state (RotateDockLandscape holds only while docked): the activity re-reads its orientation. */
	public void registerDockReceiver()
	{
		if (dockReceiver != null) return;
		dockReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null) return;
				docked = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED) != Intent.EXTRA_DOCK_STATE_UNDOCKED;
				NeutronMPCore core = getActiveCore();
				if (core != null) core.onPreferenceChanged("RotateDockLandscape");
			}
		};
		// The dock broadcast is sticky, so registering returns the current dock state at once.
		Intent sticky = registerReceiver(dockReceiver, new IntentFilter(Intent.ACTION_DOCK_EVENT));
		if (sticky != null) docked = sticky.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED) != Intent.EXTRA_DOCK_STATE_UNDOCKED;
	}

	/**
	 * Called by startCore; no package broadcast is handled, so nothing is registered and packageReceiver,
	 * which unregisterThirdPartyReceiver takes away on stop, stays null.
	 */
	public void registerPackageReceiver()
	{
	}

	public BroadcastReceiver screenReceiver = null;
	public BroadcastReceiver dockReceiver = null;
	public BroadcastReceiver packageReceiver = null;
	public boolean docked = false;

	/** Takes away a receiver the service registered; a failure (already gone) is ignored. */
	public void unregisterQuietly(BroadcastReceiver receiver)
	{
		try
		{
			// A receiver that is already unregistered throws, and that failure is ignored here.
			unregisterReceiver(receiver);
		}
		catch (Throwable t)
		{
		}
	}

	public void unregisterDockReceiver()
	{
		if (dockReceiver == null) return;
		unregisterQuietly(dockReceiver);
		dockReceiver = null;
	}

	public void registerMediaButtons()
	{
		// The media button receiver is registered only with the MediaButton setting on.
		if (settings != null && settings.mediaButton) registerMediaButton();
	}

	/** The settings observer (the 250 ms burst rule) is contentObserver, the one removeContentObserver takes away on stop; once. */
	public void registerSettingsObserver()
	{
		if (contentObserver != null) return;
		contentObserver = new ContentChangeObserver(handler);
		// true also reports changes under descendant URIs of the settings table.
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, contentObserver);
	}

	/** Connectivity and Wi-Fi AP changes (ConnectivityBroadcastHandler, the networkReceiver that unregisterNetworkReceiver takes away); once. */
	public void registerNetworkReceiver()
	{
		if (networkReceiver != null) return;
		networkReceiver = new ConnectivityBroadcastHandler();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		registerReceiver(networkReceiver, filter);
	}

	public void registerPowerReceiver()
	{
		if (powerReceiver != null) return;
		powerReceiver = new PowerBroadcastHandler();
		IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(powerReceiver, filter);
	}

	public void registerHeadsetReceiver()
	{
		if (headsetReceiver != null) return;
		headsetReceiver = new HeadsetBroadcastsHandler();
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		registerReceiver(headsetReceiver, filter);
	}

	public void registerPhoneListener()
	{
		// The constructors report the current ringer and audio modes at once.
		if (audioModeWatcher == null) audioModeWatcher = new AudioModeWatcher(this);
		if (modeMonitor == null) modeMonitor = new ModeMonitor(this);
		if (modeReceiver != null) return;
		// the ringer-mode broadcast and the phone state (ring, call) refresh both watchers; clearModeMonitor takes it away
		modeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (audioModeWatcher != null) audioModeWatcher.refresh(context, false);
				if (modeMonitor != null) modeMonitor.update(context, false);
			}
		};
		IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		filter.addAction(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		registerReceiver(modeReceiver, filter);
	}

	public BroadcastReceiver modeReceiver = null;

	public void initMediaSession()
	{
		startPlaybackSession();
	}

	public void initWidgets()
	{
		updateWidgetPresence();
	}

	public void initNotifications()
	{
		createIdleChannel();
		createActiveChannel();
	}

	public void restoreState()
	{
		applyPlayerSettings();
	}

	public void onStarted()
	{
		if (serviceState != null) serviceState.enabled = true;
		isBound = true;
		updatePlaybackState();
	}

	public void notifyStarted()
	{
		notifyStateListener(getServiceState(), true);
	}

	public void finishStart()
	{
		onReady();
	}

	/** The remote control made ready: from API 21 the media session, created if needed and active; below it the RemoteControlClient. */
	public void initRemoteControl()
	{
		if (!NeutronMP.atLeastApi21())
			startRemoteControlClient();
		else if (mediaSessionController == null)
			toggleMediaBrowser();
		else
			mediaSessionController.create();
	}

	// ---- command path to the engine ----
	public void queueCommand(int p, int cmd, int rc, long idx)
	{
		// Before startCore sets hasAudioRoute, the command is not delivered; only the
		// pendingCommands vector is created.
		if (!hasAudioRoute)
		{
			if (pendingCommands == null) pendingCommands = new Vector<Integer>();
			return;
		}
		NeutronMP.COREAction(p, cmd, rc, idx);
	}

	public void postCommand(final int p, final int cmd, final int rc, final long idx)
	{
		// Without a handler, the command runs on the caller's thread; otherwise message 2 runs it
		// on the service thread.
		if (handler == null)
		{
			queueCommand(p, cmd, rc, idx);
			return;
		}
		handler.obtainMessage(2, new Runnable() {
			@Override
			public void run() {
				queueCommand(p, cmd, rc, idx);
			}
		}).sendToTarget();
	}

	public void postDelayedCommand(final int what, final int arg, final long value, int delay)
	{
		// Without a handler the command is dropped. Calls are not coalesced, unlike
		// sendDelayedMessage, so every one runs.
		if (handler == null) return;
		handler.sendMessageDelayed(handler.obtainMessage(2, new Runnable() {
			@Override
			public void run() {
				sendCommand(what, arg, value);
			}
		}), delay);
	}

	public void executeCommand(int cmd)
	{
		sendCommand(cmd, 0);
	}

	public void executeCommandDelayed(int cmd, int delay)
	{
		// clickCommand is stored even when there is no handler to run it.
		clickCommand = cmd;
		if (handler == null) return;
		handler.removeMessages(12);
		handler.sendEmptyMessageDelayed(12, delay);
	}

	public void sendKeyCommand(int cmd, int value)
	{
		sendCommand(cmd, value);
	}

	public void sendAction(int cmd)
	{
		sendCommand(cmd, 0);
	}

	public void dispatchEvent(int cmd, int value)
	{
		sendCommand(cmd, value);
	}

	public void dispatchEventWithArgs(int cmd, int a, int b, int c)
	{
		// Goes to the engine as given, with the third number as the long value.
		queueCommand(cmd, a, b, c);
	}

	public void dispatchEventWithValue(int cmd, int v, long value)
	{
		sendCommand(cmd, v, value);
	}

	/** A service message (onConfigurationChanged posts 51: the media session is refreshed, as notifyClients does). */
	public void postEvent(int cmd)
	{
		sendEmptyServiceMessage(cmd);
	}

	public void postEvent(int cmd, int value)
	{
		sendCommand(cmd, value);
	}

	public static void postEvent(NeutronMPService self, int cmd, int a, int b, int c)
	{
		self.queueCommand(cmd, a, b, c);
	}

	public static void runCommand(NeutronMPService self, int command)
	{
		self.sendCommand(command, 0);
	}

	public void sendEmptyServiceMessage(int what)
	{
		if (handler != null) handler.sendEmptyMessage(what);
	}

	/** An audio route of the wired headset: 1 on, 0 off, handled as its plug broadcast. */
	public void sendAudioRoute(int route)
	{
		onHeadsetStateChanged(route);
	}

	public void handleKeyCommand(int command)
	{
		sendCommand(command, 0);
	}

	public void postObject(Object o, boolean delayedSend)
	{
		// Both branches post message 4 after 100 ms, replacing one that is still pending.
		if (delayedSend) sendDelayedObject(4, o, 100);
		else sendMessage(4, o);
	}

	public static void dispatchAsync(NeutronMPService self, Object args, boolean delayedSend)
	{
		self.postObject(args, delayedSend);
	}

	public void applySetting(boolean flag, int cmd, int value)
	{
		// The flag travels as the long value, 1 or 0.
		sendCommand(cmd, value, flag ? 1L : 0L);
	}

	public void applySettings(boolean first, boolean second)
	{
		applyPlayerSettings();
		if (second) updateNotifications();
	}

	public static void dispatchTimedCall(NeutronMPService self, long value, int cmd)
	{
		self.sendCommand(cmd, 0, value);
	}

	public void handleCommand(String action, String extra)
	{
		// The extra is stored under "command", and the intent takes the same path as a start
		// intent.
		Intent intent = new Intent(action);
		if (extra != null) intent.putExtra("command", extra);
		dispatchIntent(intent);
	}

	public void handleMediaAction(Intent intent, String action, Bundle extras)
	{
		// A missing intent is built from the action, and extras are merged in before handleAction
		// runs.
		if (intent == null) intent = new Intent(action);
		if (extras != null) intent.putExtras(extras);
		handleAction(intent, action);
	}

	// ---- state queries ----

	public boolean isReady()
	{
		// Ready means the engine route exists and the foreground start succeeded.
		return hasAudioRoute && coreRunning;
	}

	public boolean isRunning()
	{
		return hasAudioRoute;
	}

	public boolean isPlaying()
	{
		// Playing is bit 1 of the engine's track flags, and only while the engine runs.
		return hasAudioRoute && (flags & 1) != 0;
	}

	public boolean isPaused()
	{
		// Paused needs a running engine, no playback and a loaded track.
		return hasAudioRoute && !isPlaying() && currentTrackId != 0;
	}

	public static boolean isPaused(NeutronMPService self)
	{
		return self.isPaused();
	}

	public boolean isIdle()
	{
		return !isPlaying();
	}

	public boolean isPlaybackIdle()
	{
		return !isPlaying();
	}

	public boolean isSessionActive()
	{
		// Either remote control counts as a session.
		return mediaSessionController != null || remoteControlController != null;
	}

	public boolean isUiVisible()
	{
		NeutronMPCore core = getActiveCore();
		// The service's own visibility flag or a visible attached activity.
		return uiVisible || (core != null && core.visible);
	}

	public boolean isUiBound()
	{
		return getActiveCore() != null;
	}

	/** The media session plays to its remote volume provider (RemoteVolume on): the engine's gain goes there. */
	public boolean isControllerActive()
	{
		return mediaSessionController != null && mediaSessionController.hasVolumeProvider();
	}

	public boolean hasActiveTrack()
	{
		return currentTrackId != 0;
	}

	public boolean hasFlag8()
	{
		return (flags & 8) != 0;
	}

	public boolean hasExternalApp()
	{
		return dispatcher != null;
	}

	public boolean canHandleKeys()
	{
		return !destroyed;
	}

	public ServiceState getServiceState()
	{
		if (serviceState == null) serviceState = new ServiceState();
		return serviceState;
	}

	public int getPlayerStateCached()
	{
		return cachedPlayState;
	}

	public int getPlayState()
	{
		return isPlaying() ? 1 : (isPaused() ? 2 : 0);
	}

	public static ServiceSettings getSettings(NeutronMPService self)
	{
		return self.settings;
	}

	public float getPlaybackSpeed()
	{
		return isPlaying() ? 1.0f : 0.0f;
	}

	public static boolean isRecentlyStarted(NeutronMPService self)
	{
		// True for the first 1500 ms after initialize.
		return NeutronMP.nowMillis() - self.startMillis < 1500L;
	}

	/** For a second after the program's own volume write (setSystemVolume), a change that leaves the stream at that level is its echo. */
	public static boolean isContentObserverPaused(NeutronMPService self)
	{
		AudioManager am = (AudioManager) self.getSystemService(Context.AUDIO_SERVICE);
		return am != null && am.getStreamVolume(AudioManager.STREAM_MUSIC) == self.lastWrittenVolume
				&& NeutronMP.nowMillis() - self.volumeTime < 1000L;
	}

	public boolean canWriteSettings()
	{
		// Below API 23 apps may write system settings without asking.
		return !NeutronMP.atLeastApi23() || canWriteSystemSettings();
	}

	public boolean canPostNotifications()
	{
		// Below API 26 there are no channels to block.
		return !NeutronMP.atLeastApi26() || isChannelEnabled("com.ralbenex.mp.ntf_active");
	}

	public boolean hasIdleChannel()
	{
		return (channelFlags & 1) == 1;
	}

	public boolean hasActiveChannel()
	{
		return (channelFlags & 2) == 2;
	}

	public boolean isShowingChannel(String channel)
	{
		return !NeutronMP.atLeastApi26() || isChannelEnabled(channel);
	}

	public boolean hasWidgets()
	{
		return hasWidget;
	}

	public String getAppName()
	{
		// The label shown in notification tickers.
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	public String getStorageDir()
	{
		return getStoragePath();
	}

	public boolean canLoadDirectly(String path)
	{
		// A null path or an unreadable file must take the posted path.
		return path != null && new File(path).canRead();
	}

	public static boolean isStoreInstall(NeutronMPService self)
	{
		// Compares the installer package with the fixed package name; a null installer (a
		// sideload) does not match.
		String src = self.getPackageManager().getInstallerPackageName(self.getPackageName());
		return src != null && src.equals("com.android.vending");
	}

	public static boolean isServiceEnabled(NeutronMPService self)
	{
		// Enabled until stopPlayback marks the service destroyed.
		return !self.destroyed;
	}

	public static boolean ignoresHeadsetHook(NeutronMPService self)
	{
		// The headset hook is ignored only when settings exist and MediaButton is off.
		return self.settings != null && !self.settings.mediaButton;
	}

	/** Direct USB output is never forced: SfxDirectUSB always decides. */
	public static boolean isDirectUsbForced()
	{
		return false;
	}

	public static boolean isConnected(Context context)
	{
		return isWifiConnected(context);
	}

	public static boolean isWifiConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only an active, connected Wi-Fi network counts; mobile data does not.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMediaBrowserConnected(NeutronMPService self)
	{
		return self.mediaSessionController != null;
	}

	public static void showToast(NeutronMPService self, String text)
	{
		NeutronMP.showToast(self, text);
	}

	public static ComponentName getMediaButtonComponent(NeutronMPService self)
	{
		// A new component object every call; equal components compare equal.
		return new ComponentName(self, NeutronMPMediaButtonHandler.class);
	}

	// ---- headset / audio events ----

	public static int getHeadsetFlags(NeutronMPService self)
	{
		return self.headsetFlags;
	}

	public static void maskHeadsetFlags(NeutronMPService self, int mask)
	{
		self.headsetFlags &= mask;
	}

	public static void addHeadsetFlags(NeutronMPService self, int bits)
	{
		self.headsetFlags |= bits;
	}

	/** A plug resumes (3) only playback that the last unplug paused (pendingResume, set in onHeadsetBroadcast); once. */
	public boolean shouldResumeOnPlug()
	{
		boolean resume = pendingResume;
		pendingResume = false;
		return resume;
	}

	public void onHeadsetBroadcast(Intent intent)
	{
		String action = intent.getAction();
		// Unplug means AUDIO_BECOMING_NOISY or a plug broadcast whose state is not 1. Playback
		// interrupted this way is marked for resuming on the next plug.
		boolean unplug = action.equals("android.media.AUDIO_BECOMING_NOISY")
				|| ((action.equals("android.intent.action.HEADSET_PLUG") || action.equals("android.intent.action.BALANCE_OUT_PLUG")) && intent.getIntExtra("state", 0) != 1);
		if (unplug && isPlaying()) pendingResume = true;
		// A temporary handler is used when the receiver is not registered, for example for routes
		// sent through sendAudioRoute.
		HeadsetBroadcastsHandler h = headsetReceiver != null ? headsetReceiver : new HeadsetBroadcastsHandler();
		h.handleHeadsetIntent(intent);
	}

	public void onA2dpBroadcast(Intent intent)
	{
		// Like the headset path: a temporary handler when the receiver is not registered.
		A2DPHeadsetBroadcastsHandler h = a2dpReceiver != null ? a2dpReceiver : new A2DPHeadsetBroadcastsHandler();
		h.handleA2dpIntent(intent);
	}

	/** A2DP sink state (BluetoothProfile: 2 connected; old sink API: 2 connected, 4 playing): a drop of the connection pauses as an unplug does (command 41). */
	public static void onA2dpStateChanged(NeutronMPService self, int state)
	{
		// For example, a drop from 2 to 0 while playing sends command 41; a change from 0 to 2
		// only records the state.
		boolean on = state == 2 || state == 4;
		boolean wasOn = self.isBluetoothOn;
		self.isBluetoothOn = on;
		if (wasOn && !on && !isPaused(self) && self.isPlaying()) sendCommand(self, 41);
	}

	/** Wired headset state 1 plugged / 0 unplugged: handled as the HEADSET_PLUG broadcast. */
	public void onHeadsetStateChanged(int state)
	{
		// Built as a plug broadcast, so it takes the same path as the system's, including
		// pendingResume.
		onHeadsetBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", state));
	}

	public void onAudioRouteChanged(int route)
	{
		sendAudioRoute(route);
	}

	/** Ringer mode 0 silent, 1 vibrate, 2 normal (AudioModeWatcher): kept for the engine's reads. */
	public void onSoundModeChanged(int mode)
	{
		soundMode = mode;
	}

	public int soundMode = -1;
	public int audioMode = -1;
	/** Audio mode 0 normal, 1 ringtone, 2 in call: a ring or call while playing pauses (command 41, as an unplug). */
	public static void onAudioModeChanged(NeutronMPService self, int mode)
	{
		int previous = self.audioMode;
		self.audioMode = mode;
		// Only a new nonzero mode during playback pauses. For example, a change from 0 to 2 sends
		// 41, while a return to 0 sends nothing.
		if (mode != 0 && previous != mode && self.isPlaying() && !isPaused(self)) sendCommand(self, 41);
	}

	public static void onModeChanged(NeutronMPService self, int mode)
	{
		onAudioModeChanged(self, mode);
	}

	public void onAudioFocusChange(int focus)
	{
		audioFocus = focus;
		// The value is stored before the controller handles it.
		if (audioFocusController != null) AudioFocusController.dispatchFocusChange(audioFocusController, focus);
	}

	public void postAudioFocusChange(final int focus)
	{
		if (handler == null) return;
		// Message 2 runs the change on the service thread, after any work posted before it.
		handler.obtainMessage(2, new Runnable() {
			@Override
			public void run() {
				onAudioFocusChange(focus);
			}
		}).sendToTarget();
	}

	public void setAudioFocusHeld(boolean held)
	{
		audioFocusHeld = held;
	}

	public void onAudioFocusGained()
	{
		audioFocusHeld = true;
	}

	/** AudioFocus turned on: the focus controller is created and focus asked for at once (updateDisplay → audioFocusController.update → requestFocus). */
	public void requestAudioFocus()
	{
		createAudioFocusController();
		updateDisplay();
	}

	public void abandonAudioFocus()
	{
		releaseAudioFocus();
	}

	/** External power connected / disconnected: kept in powerConnected. */
	public void onPowerStateChanged(boolean connected)
	{
		// Nothing else reads it in the service's own handling.
		powerConnected = connected;
	}

	public boolean powerConnected = false;

	/** Message 10's flag (postMuteFlag; false after a stop or when no source loader exists): kept. */
	public void postMute(boolean mute)
	{
		muted = mute;
	}

	public boolean muted = false;

	public static int getAudioSessionId(NeutronMPService self)
	{
		// Both getters return the same engine audio session id; updateMode writes it.
		return self.audioSessionId;
	}

	public static int getEffectSessionId(NeutronMPService self)
	{
		return self.audioSessionId;
	}

	public int getAudioSession()
	{
		return audioSessionId;
	}

	public void applyEffects()
	{
		toggleAudioEffectSession();
	}

	public static void setRepeat(NeutronMPService self, boolean repeat)
	{
		// Both loop fields follow another player's repeat state; no setting is written.
		self.repeatOn = repeat;
		self.loop = repeat;
	}

	public void toggleLoopMode()
	{
		toggleLoop();
	}

	public static void setScheduledStopDelay(NeutronMPService self, int delay)
	{
		self.scheduledStopDelay = delay;
	}

	public static void performStop(NeutronMPService self, int reason)
	{
		self.stopWithReason(reason);
	}

	public void scheduleIdleStop()
	{
		if (handler != null)
		{
			// Shares message 48 with loadPlaybackSource, so either call restarts the five-minute
			// wait.
			handler.removeMessages(48);
			handler.sendEmptyMessageDelayed(48, 300000L);
		}
	}

	public void markStopped()
	{
		// Only the foreground result is cleared; the engine keeps running.
		coreRunning = false;
	}

	// ---- proximity, USB ----
	public static void startProximitySensor(NeutronMPService self)
	{
		// One listener at most, and none without a proximity sensor. The listener is stored only
		// after its registration.
		if (self.proximitySensor != null || !LightSensorListener.isAvailable(self)) return;
		android.hardware.SensorManager sm = (android.hardware.SensorManager) self.getSystemService(Context.SENSOR_SERVICE);
		if (sm == null) return;
		LightSensorListener l = new LightSensorListener();
		l.proximitySensor = sm.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);
		if (l.proximitySensor == null) return;
		sm.registerListener(l, l.proximitySensor, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
		self.proximitySensor = l;
	}

	public static void stopProximitySensor(NeutronMPService self)
	{
		self.unregisterProximitySensor();
	}

	public unnamed.UsbDeviceMonitor usbMonitor = null;
	public static void enableDirectUsb(NeutronMPService s)
	{
		// From API 12 only, once. A monitor whose start fails is dropped again.
		if (s.usbMonitor == null && NeutronMP.atLeastApi12())
		{
			unnamed.UsbDeviceMonitor m = new unnamed.UsbDeviceMonitor();
			// set first: start() announces the attached devices through notifyUsbDevice, which reads usbMonitor
			s.usbMonitor = m;
			if (!m.start(s)) s.usbMonitor = null;
		}
	}

	public static void disableDirectUsb(NeutronMPService s)
	{
		if (s.usbMonitor != null)
		{
			// The monitor is stopped before the reference is dropped.
			s.usbMonitor.stop();
			s.usbMonitor = null;
		}
	}

	public void notifyUsbDevice(android.hardware.usb.UsbDevice device, boolean connected)
	{
		// Without a monitor, USB changes are not forwarded.
		if (usbMonitor != null) usbMonitor.notifyCoreDevice(device, connected);
	}

	// ---- session / notification / widgets ----
	// One media session: mediaSessionController holds its controller.

	public void startPlaybackSession()
	{
		// From API 21 the media session is created once. Below that the RemoteControlClient is
		// started, which itself requires API 14.
		if (NeutronMP.atLeastApi21())
		{
			if (mediaSessionController == null) toggleMediaBrowser();
		}
		else initRemoteControl();
	}

	public void stopPlaybackSession()
	{
		// The session is released fully, then the older client is stopped as well.
		if (mediaSessionController != null)
		{
			mediaSessionController.release(true);
			mediaSessionController = null;
		}
		stopRemoteControlClient();
	}

	public void resumeSession()
	{
		startPlaybackSession();
	}

	public void releaseSessionHelper()
	{
		sessionHelper = null;
	}

	public void unregisterRemoteControl()
	{
		stopRemoteControlClient();
	}

	public void refreshRemoteControl()
	{
		if (remoteControlController != null) remoteControlController.refresh();
	}

	public void publishMetadata()
	{
		// Metadata and state go to the session if there is one; otherwise to the
		// RemoteControlClient.
		if (mediaSessionController != null) mediaSessionController.update(true, true);
		else if (remoteControlController != null) remoteControlController.update(true, true);
	}

	public void refreshNotification()
	{
		// Re-decides foreground mode and which notification is shown.
		updatePlaybackState();
	}

	public void showNotification()
	{
		updateNotifications();
	}

	public void setForegroundEnabled(boolean enabled)
	{
		// true starts the active foreground notification; false leaves the foreground entirely.
		if (enabled) startActiveForeground();
		else leaveForeground();
	}

	public void setNotificationEnabled(boolean enabled)
	{
		// Silent notifications are stored inverted, and the notifications update.
		silentNotifications = !enabled;
		updateNotifications();
	}

	public void prepareActiveNotification()
	{
		createActiveChannel();
	}

	public void prepareIdleNotification()
	{
		createIdleChannel();
	}

	public Notification buildActiveNotification()
	{
		return buildNotification();
	}

	/** After cancelAll the idle (bit 1) and active (bit 2) notifications no longer show. */
	public void resetIdleNotificationState()
	{
		notificationMask &= ~1;
	}

	public void resetActiveNotificationState()
	{
		notificationMask &= ~2;
	}

	/** The player activity (NeutronMPCore) opened with the given intent, or its own when none is given, with these flags. */
	public PendingIntent createContentIntent(Intent intent, int flags)
	{
		if (intent == null)
			return NeutronMP.activityOrServicePendingIntent(this, null, flags);
		// Unless immutable is asked for, the intent is made mutable, because from API 31 one of
		// the two flags must be given.
		if ((flags & PendingIntent.FLAG_IMMUTABLE) == 0)
			flags |= PendingIntent.FLAG_MUTABLE;
		return PendingIntent.getActivity(this, 0, intent.setClass(this, NeutronMPCore.class), flags);
	}

	public PendingIntent createActionIntent(String action)
	{
		return NeutronMP.defaultServicePendingIntent(this, action);
	}

	public void updateWidgets(boolean trackChanged, boolean stateChanged)
	{
		// Placement is refreshed first, then every kind gets a full update (form 15).
		updateWidgetPresence();
		updateWidgets(15);
	}

	/**
	 * Each placed widget kind gets views built from this service's state with the mode bits of form (1 texts, 2 cover,
	 * 4 progress, 8 colours): 15 replaces its views, any other form updates them in part. lastLogTime keeps the time.
	 */
	public void updateWidgets(int form)
	{
		lastLogTime = NeutronMP.nowMillis();
		AppWidgetManager m = AppWidgetManager.getInstance(this);
		Class<?>[] kinds = { NeutronMPWidgetMini.class, NeutronMPWidgetMiniCtrl.class, NeutronMPWidgetMaxi.class, NeutronMPWidgetMaxiDisplay.class, NeutronMPWidgetMiniDisplay.class };
		// Views are built for all five kinds, even those with no placed widget.
		RemoteViews[] views = { NeutronMPWidgetMini.buildViewsSafely(this, form, true), NeutronMPWidgetMiniCtrl.buildViewsSafely(this, form, true),
				NeutronMPWidgetMaxi.buildViewsSafely(this, form, true), NeutronMPWidgetMaxiDisplay.buildViewsSafely(this, form), NeutronMPWidgetMiniDisplay.buildViewsSafely(this, form) };
		for (int i = 0; i < kinds.length; i++)
			updateWidgetViews(m, new ComponentName(this, kinds[i]), views[i], form);
	}

	public void refreshWidgets()
	{
		updateWidgetPresence();
	}

	public void setWidgetEnabled(int id, boolean enabled)
	{
		setMessageEnabled(id, enabled);
	}

	public void refreshDisplay()
	{
		updateDisplay();
	}

	public void refreshUi()
	{
		sendEmptyServiceMessage(31);
	}

	public void refreshViews()
	{
		updateWidgetPresence();
	}

	public void resetPlaybackView()
	{
		progressTimeText = new String("-");
	}

	public void performRefresh()
	{
		updateNotifications();
		// Notifications update and placed widgets are rechecked.
		updateWidgetPresence();
	}

	public void refreshMediaButtons()
	{
		if (settings != null && settings.mediaButton) registerMediaButton();
		else unregisterMediaButton();
	}

	public void updateAvrcp(boolean enabled)
	{
		// Turning AVRCP on sends a sticky metachanged broadcast at once; turning it off sends
		// nothing.
		if (enabled) sendMetaBroadcast("com.android.music.metachanged", true);
	}

	/** Setting ScrobbleLastFM: the scrobbler (PlaybackTracker) is created or released. */
	public void updateScrobbling()
	{
		if (NeutronMP.hasSettingTrue("ScrobbleLastFM"))
		{
			// The same tracker serves as the scrobbler; turning the setting off detaches and drops
			// both references.
			if (playbackTracker == null) playbackTracker = new PlaybackTracker();
			lastFmScrobbler = playbackTracker;
		}
		else
		{
			releaseScrobbler();
			if (playbackTracker != null) playbackTracker.detach(this);
			playbackTracker = null;
		}
	}

	/** A track was played (AVRCP on): the scrobbler hears it and the playbackcomplete broadcast goes out. */
	public void notifyTrackPlayed()
	{
		// The scrobbler hears the track, then the playbackcomplete broadcast goes out.
		if (playbackTracker != null) playbackTracker.onTrackPlayed(this);
		sendPlaybackComplete();
	}

	public void sendMusicBroadcast(String action, boolean sticky)
	{
		sendMetaBroadcast(action, sticky);
	}

	public void broadcastAction(String action, boolean sticky)
	{
		sendMetaBroadcast(action, sticky);
	}

	public void broadcastPlayState()
	{
		sendMetaBroadcast("com.android.music.playstatechanged", true);
	}

	/** Play-mode / settings changes reach the service's clients as service messages 27 (widgets, notification), 51 (media session), 28 (settingchanged broadcast). */
	public static void notifyClients(NeutronMPService self, int what)
	{
		// An empty service message, so handleServiceMessage runs its case: 27 widgets and
		// notifications, 28 the settingchanged broadcast, 51 the media session.
		self.sendEmptyServiceMessage(what);
	}

	public void notifyListener()
	{
		// null and false tell the listener the service stopped.
		notifyStateListener(null, false);
	}

	public void releaseCallback()
	{
		clientCallback = null;
	}

	public void releaseAll()
	{
		// The session is dropped, and the wake lock follows releaseLocks' rule.
		stopPlaybackSession();
		releaseLocks();
	}

	public void releasePlayer()
	{
		releaseMediaPlayer();
	}

	public void releaseMediaPlayer()
	{
		if (mediaPlayer != null)
		{
			// The player is released before the reference is dropped, so its native resources go
			// at once.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void restartPlayback()
	{
		loadPlaybackSource(true);
	}

	public void updateMode(long sessionId, int audioSessionId)
	{
		// Only the audio session id is kept.
		this.audioSessionId = audioSessionId;
	}

	public void onTrackChanged(boolean trackChanged, boolean stateChanged, long position, long duration)
	{
		onPlaybackStateChanged(trackChanged, stateChanged, position, duration);
	}

	public void onQueueFinished()
	{
		sendProximitySensorState();
	}

	public void resetTrackState()
	{
		// Track texts are cleared and the numbers zeroed; resetTrackInfo sets the localized "none"
		// texts instead.
		trackTitle = null;
		trackArtist = null;
		trackAlbum = null;
		trackId = 0;
		trackPosition = 0;
		trackDuration = 0;
	}

	public void resetPlayerFlags()
	{
		// Clearing the engine flags makes isPlaying false at once.
		flags = 0;
		state = 0;
	}

	public Bitmap getArtworkBitmap()
	{
		return artwork;
	}

	public void unregisterA2dpReceiver()
	{
		if (a2dpReceiver != null)
		{
			unregisterQuietly(a2dpReceiver);
			a2dpReceiver = null;
		}
	}

	public void unregisterExternalReceiver()
	{
		unregisterExternalStorageHandler();
	}

	public void unregisterThirdPartyReceiver()
	{
		if (packageReceiver != null)
		{
			unregisterQuietly(packageReceiver);
			packageReceiver = null;
		}
	}

	public void unregisterLockScreenReceiver()
	{
		if (screenReceiver != null)
		{
			unregisterQuietly(screenReceiver);
			screenReceiver = null;
		}
	}

	public void captureQueue()
	{
		// Only ids, modes and the position are kept.
		QueueSnapshot q = new QueueSnapshot();
		q.trackId = trackId;
		q.position = trackPosition;
		q.shuffle = shuffle;
		q.loop = loop;
		queueSnapshot = q;
	}

	/** The play modes the service holds go back to the engine's settings (Shuffle, Loop). */
	public void storeSettings()
	{
		// Not immediate writes, unlike writeQueue's.
		NeutronMP.setSetting("Shuffle", shuffle ? "1" : "0", false);
		NeutronMP.setSetting("Loop", loop ? "1" : "0", false);
	}

	public void storeState(int type, boolean force)
	{
		saveSettings(force);
	}

	public void load(String path, String extra)
	{
		// The extra is not passed on; index -1 goes with the path.
		NeutronMP.COREOnPlayFile(path, -1);
	}

	public static void runLoad(NeutronMPService self, String path, String extra)
	{
		self.load(path, extra);
	}

	public void openUi()
	{
		NeutronMP.launchMainActivity(this);
	}

	public boolean playUri(Uri uri)
	{
		// A URI without a file path gives false, so handlePlayIntent can try the URI string
		// instead.
		String path = FileUtil.getFullPath(this, uri);
		if (path == null) return false;
		NeutronMP.COREOnPlayFile(path, -1);
		return true;
	}

	public void playFileDescriptor(Uri uri)
	{
		NeutronMP.COREOnPlayFile(uri.toString(), -1);
	}

	public void updateTrackInfo(int state, long position, String title, String artist, String displayArtist, String album, long id, long remaining, int trackNumber, int discNumber)
	{
		// Reorders the arguments to updateTrack's order; the duration argument is the remaining
		// time.
		updateTrack(state, id, artist, displayArtist, album, title, position, remaining, trackNumber, discNumber);
	}

	public static void dispatchTrackInfo(NeutronMPService self, int state, long id, String album, String artist, String title, String path, long position, long remaining, int trackNumber, int trackCount)
	{
		self.currentPath = path; // the track's file path, as the engine reports it
		// The artist is passed as both artist and album artist, and the track count takes the disc
		// number's place.
		self.updateTrackInfo(state, position, title, artist, artist, album, id, remaining, trackNumber, trackCount);
	}

	// ---- members the media session callbacks call ----

	public static PlaybackEngine getPlayerModes(NeutronMPService self)
	{
		return self.playerModes;
	}

	/** The media session (the RemoteControlClient without one) publishes the track again: metadata with the current art, then the state. */
	public void republishTrack()
	{
		publishMetadata();
	}

	public float getPlaybackRate()
	{
		return getPlaybackSpeed();
	}

	/** The Loop custom action's icon: loop off, or with loop on the LoopMode the settings hold (loopMode 0 List to 6 SingleNext). */
	public int getLoopModeIcon()
	{
		if (!loop)
			return R.drawable.button_ms_flat_loop_off;
		int[] icons = { R.drawable.button_ms_flat_loop, R.drawable.button_ms_flat_loop_single, R.drawable.button_ms_flat_single,
				R.drawable.button_ms_flat_loop_ab, R.drawable.button_ms_flat_plist_once, R.drawable.button_ms_flat_sequential,
				R.drawable.button_ms_flat_single_next };
		// loopMode 0..6 from the LoopMode setting indexes the icons; for example, 3 picks the A-B
		// icon.
		return icons[loopMode];
	}

	public int getShuffleIcon()
	{
		// The shuffle icon reflects the current field.
		return shuffle ? R.drawable.button_flat_shuffle_on : R.drawable.button_flat_shuffle_off;
	}

	/** The music stream volume as 0..10000. */
	public static int getStreamVolumeLevel(NeutronMPService self)
	{
		AudioManager am = (AudioManager) self.getSystemService(Context.AUDIO_SERVICE);
		if (am == null) return 0;
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// For example, 7 of 15 gives 4666. A max of 0 or below gives 0 rather than dividing.
		return max <= 0 ? 0 : am.getStreamVolume(AudioManager.STREAM_MUSIC) * 10000 / max;
	}

	public PendingIntent buildSessionIntent(Intent intent, int flags)
	{
		return createContentIntent(intent, flags);
	}

	public static void dispatchPair(NeutronMPService self, int cmd, int value)
	{
		self.sendCommand(cmd, value);
	}

	public static void dispatchCommand(NeutronMPService self, int cmd)
	{
		self.sendCommandDefault(cmd);
	}

	/** The session's onPlayFromSearch(query, extras): playFromSearch with no intent. */
	public static void playFromSearch(NeutronMPService self, Intent intent, String query, Bundle extras)
	{
		self.playFromSearch(intent, query, extras);
	}

	public void sendSeek(int cmd, int value, long position)
	{
		sendCommand(cmd, value, position);
	}

	/** The session's LOOP and SHUFFLE custom actions: the same toggles as the notification's and widgets' buttons. */
	public static void toggleLoop(NeutronMPService self)
	{
		self.toggleLoop();
	}

	public static void toggleShuffle(NeutronMPService self)
	{
		self.toggleShuffle();
	}

	/** setSystemVolume takes 0..10000: the remote level volume of max goes to that scale. */
	public static void setRemoteVolume(NeutronMPService self, int volume, int max)
	{
		// A max of 0 or below gives 0; for example, 25 of 100 gives 2500.
		self.setSystemVolume(max <= 0 ? 0 : volume * 10000 / max);
	}

	public static void updateVolumeState(NeutronMPService self, boolean a, boolean b)
	{
		// The stream level is re-read into volumeLevel.
		self.refreshVolume();
	}

	/** The placed widgets get these mode bits (2 cover, 4 progress) refreshed once the message at hand has run, so they read the state it leaves. */
	public void postWidgetUpdate(final int mode)
	{
		if (handler == null) return;
		// Message 2 runs the widget update after the message now being handled.
		handler.obtainMessage(2, new Runnable() {
			@Override
			public void run() {
				updateWidgets(mode);
			}
		}).sendToTarget();
	}

	public void refreshPlaybackState(boolean trackChanged, boolean stateChanged)
	{
		// Uses the stored trackPosition and trackDuration, not the engine's position fields.
		onPlaybackStateChanged(trackChanged, stateChanged, trackPosition, trackDuration);
	}

	/** The snapshot's play modes go to the engine's settings (Shuffle, Loop); track and position stay with the engine, which keeps its own queue. */
	public void writeQueue(QueueSnapshot q)
	{
		if (q == null) return;
		// Immediate writes, so the engine sees them before the call returns.
		NeutronMP.setSetting("Shuffle", q.shuffle ? "1" : "0", true);
		NeutronMP.setSetting("Loop", q.loop ? "1" : "0", true);
	}

	public void updatePlaybackState(boolean trackChanged, boolean stateChanged)
	{
		onPlaybackStateChanged(trackChanged, stateChanged, trackPosition, trackDuration);
	}

	public void sendCoreCommand(int p, int cmd, int rc, long idx)
	{
		// Goes to the engine directly, with the same guard as every command.
		queueCommand(p, cmd, rc, idx);
	}

	public void unregisterMediaButton(boolean full)
	{
		unregisterMediaButton();
		// A full release also drops the media browser session.
		if (full) releaseMediaBrowser(true);
	}

	public static void sendCommand(NeutronMPService self, int cmd)
	{
		self.sendCommandDefault(cmd);
	}

	public static void setShuffle(NeutronMPService self, boolean enabled)
	{
		self.setShuffle(enabled);
	}

	public static void applyVolumeLevel(NeutronMPService self, int level)
	{
		self.setSystemVolume(level);
	}

	/** The engine's settings-update command: the settings are read again and applied. */
	public void handleCommand(int updateCommand)
	{
		// Settings are re-read, then the display mode applied.
		if (settings != null) settings.reload();
		applyPlayerSettings();
	}

	/** The grant state of one permission: 0 (granted) or -1; no permission named (a hidden name answers null) counts as not granted. */
	public int checkPermissionState(String permission)
	{
		// A null name gives -1 without asking the system.
		return permission == null ? -1 : checkSelfPermission(permission);
	}

	// ---- members other classes call ----
	public boolean wakeTimerActive = false;
	public int wakeHour = 0;
	public int wakeMinute = 0;
	public boolean hibernating = false;
	public void setWakeTimer(final boolean enabled, final int hour, final int minute)
	{
		// The wake timer is stored and the foreground state re-decided.
		wakeTimerActive = enabled;
		wakeHour = hour;
		wakeMinute = minute;
		refreshNotification();
	}

	public float getVolume()
	{
		// For example, 2500 gives 0.25.
		return volumeLevel / 10000.0f;
	}

	public void postSettingChanged(final String settingName)
	{
		// Without a handler or settings the change is dropped; otherwise onPreferenceChanged runs
		// on the service thread.
		if (handler == null || settings == null) return;
		handler.obtainMessage(2, new Runnable() {
			@Override
			public void run() {
				settings.onPreferenceChanged(settingName);
			}
		}).sendToTarget();
	}

	public void openUrl(String url)
	{
		try
		{
			// The activity starts the viewer when attached. Otherwise the service starts it, which
			// needs FLAG_ACTIVITY_NEW_TASK.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			NeutronMPCore core = getActiveCore();
			if (core != null) core.startActivity(intent);
			else
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	public void setHibernating(boolean hibernate)
	{
		hibernating = hibernate;
		// Hibernating leaves the foreground and releases the wake lock; waking only clears the
		// flag.
		if (hibernate)
		{
			leaveForeground();
			releaseWakeLock();
		}
	}

	public boolean hasBackgroundTask()
	{
		// A running engine that is not playing, with engine flag 4 set.
		return hasAudioRoute && !isPlaying() && (flags & 4) != 0;
	}

	public MediaSessionController getSessionHolder()
	{
		return mediaSessionController;
	}

	public int getLoopIcon()
	{
		return loop ? R.drawable.button_flat_loop_on : R.drawable.button_flat_loop_off;
	}

	public void postUpdate(final boolean browserConnected, final boolean startedForBrowser)
	{
		if (handler == null) return;
		// Runs on the service thread. A connected browser creates or refreshes the session; a
		// disconnect while not playing makes it inactive and, for a browser-only start, closes the
		// service.
		handler.obtainMessage(2, new Runnable() {
			@Override
			public void run() {
				if (browserConnected) toggleMediaBrowser();
				else if (!isPlaying())
				{
					releaseMediaBrowser(false);
					if (startedForBrowser) handleAction(new Intent("com.ralbenex.mp.ACTION_CLOSE"), "com.ralbenex.mp.ACTION_CLOSE");
				}
			}
		}).sendToTarget();
	}

	public void onPlayerIdle()
	{
		// The session is refreshed or created, then the idle notification is updated.
		toggleMediaBrowser();
		updateIdleNotification();
	}

	// ---- members NeutronMPCore and NeutronMP call ----
	/** The activity is bound: the engine starts if it doesn't run (startCore reports 90 / 100 to the activity); else 100 brings up its surface. */
	public void onCoreConnected(final boolean showError, final boolean playImmediately, final CommandIntent cmd)
	{
		// A running engine only gets 100, which tells the activity to bring up its surface.
		if (hasAudioRoute)
		{
			sendCoreCommand(100);
			return;
		}
		if (handler == null)
		{
			prepareCoreOrStop(showError, playImmediately, cmd);
			return;
		}
		// The route is checked again on the service thread, because a start may have finished in
		// the meantime.
		handler.obtainMessage(2, new Runnable() {
			@Override
			public void run() {
				if (hasAudioRoute) sendCoreCommand(100);
				else prepareCoreOrStop(showError, playImmediately, cmd);
			}
		}).sendToTarget();
	}

	/** Typed input to the engine, in order: 14 character, 15 delete, 39 key code. */
	public void sendInput(int what, int arg)
	{
		sendCommand(what, arg);
	}

	/** A key typed as a character: what 14, arg1 the character, arg2 the key code; nothing pending is dropped. */
	public void sendCharInput(int what, int arg1, int arg2)
	{
		// The key code travels as the long value.
		sendCommand(what, arg1, (long) arg2);
	}

	/** One-argument engine command, e.g. 13 = Enter from the soft keyboard. */
	public void sendCommand(int what)
	{
		sendCommandDefault(what);
	}

	/** The activity shows / hides the engine's surface: message 31 tells the engine (UIOnVisible). */
	public void setCoreVisible(boolean visible)
	{
		uiVisible = visible;
		// Message 31 tells the engine the new visibility.
		sendEmptyServiceMessage(31);
	}

	public volatile boolean coreFocused = false;

	/** Window focus of the activity; regaining it while shown refreshes the engine's visible state. */
	public void setCoreFocused(boolean focused)
	{
		coreFocused = focused;
		// Regaining focus while the UI is bound and visible resends visibility.
		if (focused) refreshIfVisible();
	}

	/** The activity consumes the volume keys: one stream step up. */
	public void volumeUp()
	{
		stepVolume(1);
	}

	/** The activity consumes the volume keys: one stream step down. */
	public void volumeDown()
	{
		stepVolume(-1);
	}

	/** One STREAM_MUSIC step on the 0..10000 scale of setVolumeLevel, from the current level. */
	public void stepVolume(int direction)
	{
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (am == null) return;
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (max <= 0) return;
		// One step from the current level, clamped to 0..max. For example, 7 of 15 up gives 8,
		// which is 5333 on the 0..10000 scale and maps back to 8 in setSystemVolume.
		int level = am.getStreamVolume(AudioManager.STREAM_MUSIC) + direction;
		if (level < 0) level = 0;
		if (level > max) level = max;
		setVolumeLevel(level * 10000 / max);
	}

	/** The display overrides NeutronMPCore reads, from ServiceSettings. */
	public class FeatureFlags
	{
		/** -1: no override; else the forced display mode. */
		public int getOrientation()
		{
			int mode = settings != null ? settings.getDisplayMode() : -1;
			// 0 and -1 both mean no override.
			return mode > 0 ? mode : -1;
		}

		public boolean isRotationLocked()
		{
			return settings != null && !settings.isAutoRotate();
		}

		public boolean isLandscape()
		{
			// Landscape is forced only when docked with the RotateDockLandscape setting on.
			return settings != null && settings.isRotateDockLandscape() && docked;
		}

		public boolean isFullScreenOn()
		{
			return settings != null && settings.isFullScreen();
		}

		public boolean isScreenLocked()
		{
			return settings != null && settings.isLockScreen();
		}

		public boolean isWallpaperOn()
		{
			return settings != null && settings.isWallpaper();
		}
	}

	public FeatureFlags featureFlags = null;

	public FeatureFlags getFeatureFlags()
	{
		// Built on first use and reused.
		if (featureFlags == null) featureFlags = new FeatureFlags();
		return featureFlags;
	}

	/** Whether playback ran at the last play-state change (updatePlayingState). */
	public boolean wasPlayingBefore()
	{
		return wasPlaying;
	}

	/** VIEW intent from the activity: played on the service thread (message 19, handlePlayIntent). */
	public void postIntent(Intent intent)
	{
		sendIntentMessage(intent);
	}

	/** MEDIA_PLAY_FROM_SEARCH from the activity: playFromSearch on the service thread. */
	public void postSearchIntent(final Intent intent)
	{
		// A null intent or a stopped handler drops the search.
		if (intent == null || handler == null) return;
		handler.obtainMessage(2, new Runnable() {
			@Override
			public void run() {
				playFromSearch(intent, intent.getStringExtra(android.app.SearchManager.QUERY), intent.getExtras());
			}
		}).sendToTarget();
	}

	/** A screen opened for the service (request 3: audio-effect panel, activation) returned: effects state refreshed. */
	public void onServiceActivityResult()
	{
		updateEffectState();
	}

	/** Storage permission answered: storage is checked again (message 45, one second later). */
	public void postDelayedStorageCheck()
	{
		// Only while the handler exists; message 45 then follows one second later.
		if (handler != null) onExternalStorageChanged();
	}

	/** The engine's rating (0..5) of a track: kept for the current track and published. */
	public void postTrackRating(final long trackId, final int rating)
	{
		if (handler == null) return;
		handler.obtainMessage(2, new Runnable() {
			@Override
			public void run() {
				// Ratings for another track are ignored once a track is loaded; the rating is
				// clamped to 0..5 and published.
				if (currentTrackId != 0 && trackId != currentTrackId) return;
				userRating = rating < 0 ? 0 : (rating > 5 ? 5 : rating);
				publishMetadata();
			}
		}).sendToTarget();
	}

	public String miscEventId = null;
	public String miscEventValue = null;

	/** The engine's misc event: the last id and value are kept. */
	public void storeMiscEvent(String id, String value)
	{
		miscEventId = id;
		miscEventValue = value;
	}

	/** The engine's button-press feedback: a haptic tick on the activity's view when the system allows it. */
	public void performButtonFeedback(int type)
	{
		final NeutronMPCore core = getActiveCore();
		// No activity or no haptic feedback setting means no tick.
		if (core == null || !NeutronMP.isHapticFeedbackEnabled(this)) return;
		// Posted to the activity's UI thread, because views may only be touched there.
		core.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (core.getWindow() != null)
					core.getWindow().getDecorView().performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
			}
		});
	}
}
