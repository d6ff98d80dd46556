package com.ralbenex.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import unnamed.CompatIdleNotification;
import unnamed.Extension;
import unnamed.ExtensionProvider;
import unnamed.LegacyIdleNotification;
import unnamed.ModernIdleNotification;
import unnamed.NotificationChannels;
import unnamed.Permissions;
import unnamed.PlaybackTracker;
import unnamed.RandomGenerator;
import unnamed.ServiceModule;
import unnamed.StateListener;

/**
 * The media player service keeps playback, track and notification state. Most work is posted as
 * numbered messages to its handler.
 */
public class NeutronMPService extends Service {
    public ServiceHandler handler;
    public ServiceModule serviceModule;
    public ServiceSettings settings;
    public TrackChange pendingTrackChange;
    public StateListener stateListener;
    public String currentPath;
    public BackgroundWorker backgroundWorker;
    public ClientCallback clientCallback;
    public boolean viewActive = false;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public int errorCount = 0;
    public long lastUpdateTime = 0L;
    public boolean destroyed = false;
    public long trackLength = 0L;
    public String trackTitle = null;
    public String trackArtist = null;
    public String trackAlbum = null;
    public String trackExtra = null;
    public int trackNumber = 0;
    public boolean silentNotifications = false;
    /**
     * -1 means no stop is pending. Otherwise it holds the delay of the pending stop in ms.
     */
    public int scheduledStopDelay = -1;
    public boolean shuffle = false;
    public boolean loop = false;
    public int loopMode = 0;
    public Extension extension = null;
    public String hiddenPrefValue = null;
    public boolean restarting = false;
    public long lastRefreshTime = 0L;
    public ExternalStorageBroadcastHandler externalStorageHandler = null;
    public ModeMonitor modeMonitor = null;
    public HeadsetBroadcastsHandler headsetHandler = null;
    public A2DPHeadsetBroadcastsHandler a2dpHandler = null;
    public NeutronMPMediaButtonHandler mediaButtonHandler = null;
    public MediaServiceBroadcastHandler mediaServiceHandler = null;
    public RemoteControlController remoteControl = null;
    public MediaSessionController mediaSession = null;
    public RebootShutdownBroadcastHandler rebootShutdownHandler = null;
    public ContentChangeObserver contentObserver = null;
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
    public String hiddenPrefKey = new String(new int[]{85}, 0, 1) + new String(new int[]{73}, 0, 1)
            + new String(new int[]{86}, 0, 1) + new String(new int[]{101}, 0, 1) + new String(new int[]{114}, 0, 1);
    public RandomGenerator random = new RandomGenerator(randomSeed);
    public int notificationBackground = -16777216;
    public int notificationAccent = 0;

    public class ExternalStorageBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NeutronMPService.this.onExternalStorageChanged();
        }
    }

    public class ModeMonitor {
        /**
         * Starting at -1 makes the first non-forced update report any mode.
         */
        public int lastMode = -1;

        public ModeMonitor(Context context) {
            update(context, true);
        }

        public void update(Context context, boolean force) {
            int mode = NeutronMP.getMode(context);
            if (!force && mode == lastMode) {
                return;
            }
            lastMode = mode;
            // Modes other than 0, 1 and 2 are recorded but never reported.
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
            if (NeutronMPService.isContentObserverPaused(NeutronMPService.this)) {
                return;
            }
            // Coalesce bursts of changes into one delayed message
            NeutronMPService.this.handler.removeMessages(46);
            NeutronMPService.this.handler.sendEmptyMessageDelayed(46, 250L);
        }
    }

    /**
     * Local clients in the same process get the service instance directly.
     */
    public class LocalBinder extends Binder {
        public NeutronMPService getService() {
            return NeutronMPService.this;
        }
    }

    /**
     * Every message is handled by handleServiceMessage on the looper passed in.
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

    public final void createIdleChannel() {
        if (hasIdleChannel()) {
            return;
        }
        // Bit 1 of channelFlags records that the idle channel was created. The silent setting is
        // applied only at creation.
        NotificationChannels.create(this, "com.ralbenex.mp.ntf_idle", silentNotifications);
        channelFlags |= 1;
    }

    public final void cancelNotifications() {
        NotificationManager manager = (NotificationManager) getSystemService("notification");
        if (manager != null) {
            // This removes all of this app's notifications, and both cached notification states
            // are then reset.
            manager.cancelAll();
        }
        resetIdleNotificationState();
        resetActiveNotificationState();
    }

    public void onExternalStorageChanged() {
        // Unlike message 46, pending 45 messages are not removed here, so every broadcast queues
        // its own message one second later.
        Handler serviceHandler = handler;
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(45), 1000L);
    }

    public final void refreshThrottled() {
        // At most one refresh every three seconds
        if (NeutronMP.currentTime() - lastRefreshTime >= 3000L) {
            lastRefreshTime = NeutronMP.currentTime();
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
        // Bit 2 of channelFlags records that the active channel was created.
        NotificationChannels.create(this, "com.ralbenex.mp.ntf_active", silentNotifications);
        channelFlags |= 2;
    }

    public final void cachePlayState() {
        cachedPlayState = getPlayState();
    }

    public void postDelayedIntent(Intent intent) {
        Handler serviceHandler = handler;
        if (serviceHandler == null) {
            return;
        }
        // Only the last intent posted within 200 ms is handled, because an earlier pending one is
        // dropped.
        serviceHandler.removeMessages(49);
        Handler delayedHandler = handler;
        delayedHandler.sendMessageDelayed(delayedHandler.obtainMessage(49, intent), 200L);
    }

    public final void notifyStateListener(Object state, boolean changed) {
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
        if (NeutronMP.useModernNotifications()) {
            return ModernIdleNotification.build(this);
        }
        if (NeutronMP.useCompatNotifications()) {
            return CompatIdleNotification.build(this);
        }
        return LegacyIdleNotification.build(this);
    }

    // Draws two random values that differ; after too many equal draws the second is derived from the first
    public final void generateRandomPair() {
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
        // Only a track change with a nonzero position can count the previous track as played. For
        // example, position 162000 out of duration 180000 gives 0.9, which counts; 161000 gives
        // about 0.894, which does not.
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
        // The media session takes precedence over the remote control, and only one of them is
        // updated.
        if (NeutronMP.useMediaSession()) {
            MediaSessionController session = this.mediaSession;
            if (session != null) {
                session.update(trackChanged, stateChanged);
            }
        } else if (NeutronMP.useRemoteControl()) {
            RemoteControlController control = remoteControl;
            if (control != null) {
                control.update(trackChanged, stateChanged);
            }
        }
        PlaybackTracker tracker = this.playbackTracker;
        if (tracker != null) {
            // On a track change, the played notification for the old track comes before the start
            // of the new one.
            if (trackChanged) {
                if (played != 0) {
                    tracker.onTrackPlayed(this);
                }
                this.playbackTracker.onTrackStarted(this, isPaused());
            } else if (isPaused()) {
                this.playbackTracker.onTrackStarted(this, isPaused());
            } else {
                this.playbackTracker.onStopped(this);
            }
        }
        if (settings.isAvrcp()) {
            if (played != 0) {
                notifyTrackPlayed();
            }
            sendMusicBroadcast(trackChanged ? "com.android.music.metachanged" : "com.android.music.playstatechanged", true);
        }
        updateWidgetsIfNeeded(trackChanged, stateChanged);
        // The pending track change is cleared only after every listener has seen this update.
        pendingTrackChange = null;
    }

    public void setViewState(boolean active, int width, int height) {
        viewActive = active;
        viewWidth = width;
        this.viewHeight = height;
        refreshIfVisible();
        refreshDisplay();
    }

    public final void scheduleDelayedCheck() {
        handler.sendEmptyMessageDelayed(47, 1000L);
    }

    public final void clearModeMonitor() {
        modeMonitor = null;
    }

    public final boolean startActiveForeground() {
        if (!canPostNotifications()) {
            return false;
        }
        prepareActiveNotification();
        createActiveChannel();
        Notification notification = buildActiveNotification();
        if (notification == null) {
            return false;
        }
        // Id 1 is shared with the idle notification.
        startForeground(1, notification);
        return true;
    }

    /**
     * This returns true only when an extension was created and its init succeeded. Any Throwable
     * leads to false, and the field keeps its old value.
     */
    public final boolean initExtension() {
        try {
            ExtensionProvider provider = NeutronMP.getExtensionProvider();
            if (provider == null) {
                return false;
            }
            Extension created = provider.create();
            if (created != null) {
                if (!created.init(this, getStorageDir())) {
                    return false;
                }
                // The extension is assigned only after init succeeds, so a failed one is never
                // kept.
                extension = created;
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public void requestLoad(String path, String extra) {
        // The load runs on the calling thread when allowed. Otherwise it is queued as message 2,
        // and path and extra are captured by the Runnable.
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
        storeSettings();
    }

    public void scheduleStop(int type) {
        // scheduleStop always asks for the short delay. For type 1 that is 300000 ms, for types 2
        // and 3 it is 250 ms, and for any other type it is 0.
        int delay = getStopDelay(type, false);
        // While a stop is pending, a request with a longer delay is ignored, so the earlier stop
        // wins. An equal or shorter delay replaces the pending one and restarts its timer. Only
        // delay lengths are compared, not the time already elapsed.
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
                // The delay is reset to -1 before stopping, so that -1 means no stop is scheduled
                // again.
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
        // In silent mode, the idle notification also needs posting permission. The active
        // notification always needs it.
        if (silentNotifications && !canPostNotifications()) {
            return false;
        }
        prepareIdleNotification();
        createIdleChannel();
        Notification notification = buildIdleNotification();
        if (notification == null) {
            return false;
        }
        // Both notifications use id 1, so either one replaces the other. When the foreground
        // notification is not already on the idle channel, it is removed first.
        if (!isShowingChannel("com.ralbenex.mp.ntf_idle")) {
            stopForeground(true);
        }
        startForeground(1, notification);
        return true;
    }

    public final void resetTrackInfo() {
        // This restores the same initial value as the field declaration.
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
        // View refresh is skipped while there is no handler.
        if (handler != null) {
            refreshViews();
        }
    }

    public final void postCommand(int command) {
        handler.obtainMessage(8, new Runnable() {
            // The command runs as a message 8 on the handler thread, not on the caller's thread.
            @Override
            public void run() {
                NeutronMPService.runCommand(NeutronMPService.this, command);
            }
        }).sendToTarget();
    }

    public void saveQueue(boolean write) {
        // The snapshot is always captured, but it is written only when write is true.
        captureQueue();
        if (write) {
            writeQueue(queueSnapshot);
        }
    }

    public void sendRefreshRequest() {
        sendAction(56);
    }

    public final void toggleLoop() {
        // This sends 1 to enable looping when it is currently off. The loop field itself is not
        // changed here.
        sendCommand(37, !loop ? 1 : 0);
    }

    public PendingIntent createPendingIntent(String action) {
        return NeutronMP.createPendingIntent(getApplicationContext(), action);
    }

    public final boolean hasRequiredPermission() {
        // A state of 0 is treated as granted.
        return checkPermissionState(Permissions.required()) == 0;
    }

    public void postCommandIntent(Intent intent) {
        Handler serviceHandler = handler;
        // Without a handler, the intent is silently dropped. Intents are not coalesced here,
        // unlike postDelayedIntent.
        if (serviceHandler == null) {
            return;
        }
        Message message = serviceHandler.obtainMessage(13);
        if (message != null) {
            message.obj = intent;
            message.sendToTarget();
        }
    }

    public final void saveByType(int type, boolean force) {
        // storeState always runs first. Types 1 and 4 save the queue, 2 saves settings, 3 and 5
        // save both, and any other type saves nothing more.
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
        return NeutronMP.createRequestPendingIntent(getApplicationContext(), action, requestCode);
    }

    public boolean isBluetoothAudioConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= 14) {
                // Headset or A2DP profile connected
                return adapter.getProfileConnectionState(1) == 2
                        || adapter.getProfileConnectionState(2) == 2;
            }
            // Before API 14 this falls back to the audio manager's A2DP flag.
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
        Message message = serviceHandler.obtainMessage(50);
        if (message != null) {
            message.obj = intent;
            message.sendToTarget();
        }
    }

    public void forwardActivityResult(int requestCode, Intent data) {
        // The result is handled on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FileUtil.getInstance().onActivityResult(requestCode, data);
            }
        });
    }

    public final void updateWidgetsIfNeeded(boolean trackChanged, boolean stateChanged) {
        if (!hasWidgets()) {
            return;
        }
        // Without widgets, nothing is refreshed, not even the display.
        updateWidgets(trackChanged, stateChanged);
        // The display is refreshed only when the track or play state changed.
        if (trackChanged || stateChanged) {
            refreshDisplay();
        }
    }

    public final void refreshIfVisible() {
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
     * The fields are volatile so other threads see updates without locking. Each field is
     * independent, so several reads are not an atomic snapshot.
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
        /**
         * -1 means the display mode has not been loaded yet.
         */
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
            avrcp = NeutronMP.getBoolean("AVRCP");
            efxHw = NeutronMP.getBoolean("EfxHW");
            lockScreen = NeutronMP.getBoolean("LockScreen");
            lockScreenAlbumArt = NeutronMP.getBoolean("LockScreenAArt");
            mediaButton = NeutronMP.getBoolean("MediaButton");
            mediaButtonLongPress = NeutronMP.getBoolean("MediaButtonLPress");
            audioFocus = NeutronMP.getBoolean("AudioFocus");
            proximityCtrl = NeutronMP.getBoolean("ProximityCtrl");
            sfxDirectUsb = NeutronMP.getBoolean("SfxDirectUSB");
            fullScreen = NeutronMP.getBoolean("FullScreen");
            rotateDockLandscape = NeutronMP.getBoolean("RotateDockLandscape");
            autoRotate = NeutronMP.getBoolean("AutoRotate");
            wallpaper = NeutronMP.getBoolean("Wallpaper");
            trackNr = NeutronMP.getBoolean("TrackNr");
            groupSwitch = NeutronMP.getBoolean("GroupSwitch");
            displayMode = NeutronMP.getDisplayMode();
            pbTimer = NeutronMP.getInt("PbTimer");
            clockMode = NeutronMP.getInt("ClockMode");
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
        public void onPreferenceChanged(String key) {
            if (key == null) {
                return;
            }
            if (key.equals("ProximityCtrl")) {
                // The stored flag and the sensor start or stop decision each read the preference
                // separately.
                proximityCtrl = NeutronMP.getBoolean(key);
                if (NeutronMP.getBoolean(key)) {
                    NeutronMPService.startProximitySensor(NeutronMPService.this);
                } else {
                    NeutronMPService.stopProximitySensor(NeutronMPService.this);
                }
                return;
            }
            if (key.equals("AudioFocus")) {
                audioFocus = NeutronMP.getBoolean(key);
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
                mediaButton = NeutronMP.getBoolean(key);
                if (mediaButton) {
                    NeutronMPService.this.registerMediaButton();
                } else {
                    NeutronMPService.this.unregisterMediaButton(false);
                }
                NeutronMPService.this.refreshMediaButtons();
                return;
            }
            if (key.equals("MediaButtonLPress")) {
                mediaButtonLongPress = NeutronMP.getBoolean(key);
                return;
            }
            boolean isAvrcpKey = key.equals("AVRCP");
            boolean settingsChanged = true;
            if (isAvrcpKey) {
                avrcp = NeutronMP.getBoolean(key);
                NeutronMPService.this.updateAvrcp(true);
                return;
            }
            if (key.equals("ScrobbleLastFM")) {
                NeutronMPService.this.updateScrobbling();
                return;
            }
            if (key.equals(NeutronMPService.this.hiddenPrefKey)) {
                // The value is stored as read, with no other action taken.
                NeutronMPService.this.hiddenPrefValue = NeutronMP.getString(key);
                return;
            }
            if (key.equals("SfxDirectUSB")) {
                sfxDirectUsb = NeutronMP.getBoolean(key);
                // When direct USB is forced, only the stored flag changes and the output is left
                // as it is.
                if (!NeutronMP.isDirectUsbForced()) {
                    if (sfxDirectUsb) {
                        NeutronMPService.enableDirectUsb(NeutronMPService.this);
                    } else {
                        NeutronMPService.disableDirectUsb(NeutronMPService.this);
                    }
                }
                return;
            }
            if (key.equals("EfxHW")) {
                efxHw = NeutronMP.getBoolean(key);
                NeutronMPService.this.applyEffects();
                return;
            }
            if (key.equals("AudioSession")) {
                if (!NeutronMP.hasAudioEffectPanel()) {
                    return;
                }
                Activity activity = NeutronMPService.this.getCore();
                if (activity != null) {
                    int audioSession = NeutronMPService.getAudioSessionId(NeutronMPService.this);
                    // A nonzero effect session id is preferred over the player's audio session id.
                    int session = NeutronMPService.getEffectSessionId(NeutronMPService.this) != 0
                            ? NeutronMPService.getEffectSessionId(NeutronMPService.this)
                            : audioSession;
                    // The panel is launched through the core activity with request code 3. Any
                    // failure to start it is printed and otherwise ignored.
                    try {
                        Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
                        intent.putExtra("android.media.extra.AUDIO_SESSION", session);
                        intent.putExtra("android.media.extra.PACKAGE_NAME", NeutronMPService.this.getPackageName());
                        intent.putExtra("android.media.extra.CONTENT_TYPE", 0);
                        activity.startActivityForResult(intent, 3);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            if (key.equals("LockScreen")) {
                lockScreen = NeutronMP.getBoolean(key);
            } else {
                if (key.equals("LockScreenAArt")) {
                    lockScreenAlbumArt = NeutronMP.getBoolean(key);
                    return;
                }
                if (key.equals("FullScreen")) {
                    fullScreen = NeutronMP.getBoolean(key);
                } else if (key.equals("RotateDockLandscape")) {
                    rotateDockLandscape = NeutronMP.getBoolean(key);
                } else if (key.equals("AutoRotate")) {
                    autoRotate = NeutronMP.getBoolean(key);
                    displayMode = NeutronMP.getDisplayMode();
                } else if (key.equals("Wallpaper")) {
                    wallpaper = NeutronMP.getBoolean(key);
                } else if (key.equals("ForceDisplayMode")) {
                    displayMode = NeutronMP.getDisplayMode();
                } else if (key.equals("TrackNr")) {
                    trackNr = NeutronMP.getBoolean(key);
                } else if (key.equals("GroupSwitch")) {
                    groupSwitch = NeutronMP.getBoolean(key);
                } else if (key.equals("ClockMode")) {
                    clockMode = NeutronMP.getInt(key);
                    NeutronMPService.this.refreshDisplay();
                    return;
                }
            }
            // Keys that reach this point without matching a play mode key, such as LockScreen,
            // FullScreen or TrackNr, end with settingsChanged false. They are then forwarded to
            // the core instead of the clients.
            if (key.equals("Shuffle")) {
                NeutronMPService.this.shuffle = NeutronMP.getBoolean(key);
                playModeChanged = true;
            } else if (!key.equals("Loop")) {
                if (key.equals("LoopMode")) {
                    String value = NeutronMP.getString(key);
                    if (value != null) {
                        int mode = 0;
                        // The value "List" and any unknown value both map to mode 0.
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
                        // A missing LoopMode value leaves both flags false, so the key goes to the
                        // core instead of the clients.
                        settingsChanged = false;
                    }
                } else if (key.equals("PbTimer")) {
                    pbTimer = NeutronMP.getInt(key);
                    playModeChanged = true;
                } else {
                    settingsChanged = false;
                }
            } else {
                NeutronMPService.this.loop = NeutronMP.getBoolean(key);
                playModeChanged = true;
            }
            if (!playModeChanged && !settingsChanged) {
                NeutronMPCore core = NeutronMPService.this.getCore();
                if (core != null) {
                    core.onPreferenceChanged(key);
                }
            } else {
                // A play mode change notifies clients with 27, and with 51 as well when a media
                // session is in use. Shuffle, Loop, LoopMode and PbTimer also keep settingsChanged
                // true, so 28 is sent too.
                if (playModeChanged) {
                    NeutronMPService.notifyClients(NeutronMPService.this, 27);
                    if (NeutronMP.useMediaSession()) {
                        NeutronMPService.notifyClients(NeutronMPService.this, 51);
                    }
                }
                if (settingsChanged) {
                    NeutronMPService.notifyClients(NeutronMPService.this, 28);
                }
            }
        }
    }
}
