package com.ralbenex.mp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import java.util.Set;

import unnamed.AppConstants;
import unnamed.FullNotificationBuilder;
import unnamed.LargeNotificationBuilder;
import unnamed.LastFmScrobbler;
import unnamed.MediaCallback;
import unnamed.MediaNotificationHelper;
import unnamed.NotificationLayoutHelper;
import unnamed.ProximitySensor;
import unnamed.SongInfo;

public class NeutronMPService extends Service {
    public ServiceHandler handler;
    public ProximitySensor proximitySensor;
    public Set<Integer> enabledMessages;
    public PlaybackEngine eventQueue2;
    public String lastQuery;
    public ServiceState serviceState;
    public long lastEventTime = 0L;
    public Object token = null;
    public IBinder binder = null;
    public int volume = 0;
    public long volumeTime = 0L;
    public int flags = 0;
    public boolean compactWidgets = false;
    /**
     * This holds the current track id, not a playback position. updateTrack and
     * updateBroadcastMeta compare incoming track ids against it.
     */
    public long lastPosition = 0L;
    public String artist = null;
    public String albumArtist = null;
    public String album = null;
    public String sourceId = null;
    public int mode = 0;
    public long duration = 0L;
    public long position = 0L;
    public int trackNumber = 0;
    public int discNumber = 0;
    public boolean hasAudioRoute = false;
    public boolean shuffle = false;
    public boolean repeatOn = false;
    public ConnectivityBroadcastHandler uiReceiver = null;
    public MediaServiceBroadcastHandler mediaBroadcastHandler = null;
    public RemoteControlController appListener = null;
    public MediaSessionController volumeController = null;
    public ChargingMonitor networkWatcher = null;
    public PowerBroadcastHandler powerReceiver = null;
    public RebootShutdownBroadcastHandler shutdownReceiver = null;
    public int bufferSize = 1000000;
    public PlaybackTime playbackTime = null;
    public String artworkKey = null;
    public long lastUpdateTime = 0L;
    public int artworkHash = 0;
    public Bitmap artwork = null;
    public Artwork artworkPayload = null;
    public int pendingAction = 0;
    public boolean autoPlay2 = true;
    public int pendingKeyCode = 0;
    public int lockFlags = 0;
    public boolean hasWidget = false;
    public long lastLogTime = 0L;
    public boolean powerReceiverRegistered = false;
    public int notificationId = 3486;
    public LastFmScrobbler lastFmScrobbler = null;
    public boolean autoClose = false;
    public boolean initialized = false;
    /**
     * This is the default artwork edge, also used by updateArtworkSize when the screen size is
     * unreadable or zero.
     */
    public int artworkSize = 300;
    public long startMillis = NeutronMP.now();
    public boolean created = false;
    public int counter = 0;
    public int orientation = 0;

    /**
     * Keeps the action apart from the intent, because the intent may be null or lack an action and
     * ACTION_IDLE is run instead.
     */
    public static class CommandIntent {
        public Intent intent;
        public String action;

        public CommandIntent(Intent intent, String action) {
            this.intent = intent;
            this.action = action;
        }
    }

    public class ChargingMonitor {
        public boolean connected = false;

        /**
         * The constructor forces one post of the current Wi-Fi state; later refreshes post only on
         * a change.
         */
        public ChargingMonitor(Context context) {
            refresh(context, true);
        }

        public void refresh(Context context, boolean force) {
            boolean connected = NeutronMP.isWifiConnected(context);
            if (!force && connected == this.connected) {
                return;
            }
            this.connected = connected;
            if (connected) {
                NeutronMPService.this.postWifiState(true);
            } else {
                NeutronMPService.this.postWifiState(false);
            }
        }
    }

    public class PowerBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents, null actions and any other actions are ignored.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                NeutronMPService.this.onExternalPower(true);
            } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                NeutronMPService.this.onExternalPower(false);
            }
        }
    }

    public class RebootShutdownBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "detected: " + intent.getAction() + ", stopping self...";
            // With an active core, exit goes through it; otherwise the service stops with reason
            // 4.
            NeutronMPCore core = NeutronMPService.this.getActiveCore();
            if (core != null) {
                core.exit(true);
            } else {
                NeutronMPService.this.stopWithReason(4);
            }
        }
    }

    /**
     * duration here is the time remaining, not the total; updatePlaybackTime adds it to position.
     */
    public static class PlaybackTime {
        public int state;
        public int index;
        public int count;
        public int sampleRate;
        public int channels;
        public int bitrate;
        public int bufferSize;
        public long position;
        public long duration;
    }

    public static class Artwork {
        public String key;
        public byte[] imageBytes;
    }

    public class LocalBinder extends Binder {
        public NeutronMPService getService() {
            return NeutronMPService.this;
        }
    }

    public static class PlaybackFlags {
        public boolean enabled;
        public boolean active;
        public long duration;
        public long startedAt;
    }

    public class EmptyListener implements MediaCallback {}

    public static class TrackInfo {
        public String album;
        public String artist;
        public String title;
    }

    // Records which home screen widgets are placed, checking only those not yet known
    public final void updateWidgetPresence() {
        // A widget flag that is already true is never rechecked, so it stays true. With no
        // AppWidgetManager, hasWidget keeps its previous value.
        Context applicationContext = getApplicationContext();
        AppWidgetManager instance = AppWidgetManager.getInstance(applicationContext);
        if (instance != null) {
            boolean hasMiniDisplay = isWidgetEnabled(1);
            boolean hasMaxiDisplay = isWidgetEnabled(4);
            boolean hasMini = isWidgetEnabled(3);
            boolean hasMaxi = isWidgetEnabled(5);
            if (!hasMiniDisplay) {
                // Ids 1, 4, 3 and 5 are paired with the mini display, maxi display, mini and maxi
                // widget classes.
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
            hasWidget = hasMiniDisplay || hasMaxiDisplay || hasMini || hasMaxi;
        }
    }

    /**
     * FOREGROUND is accepted and does nothing here, and unrecognised actions are ignored.
     */
    public void handleAction(Intent intent, String action) {
        if (!TextUtils.equals(action, "com.ralbenex.mp.ACTION_FOREGROUND")) {
            if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_CLOSE")) {
                // The pending update is cleared with true only while the player is not idle.
                clearPendingUpdate(!isIdle());
                // With an audio route the player is stopped with command 0 before the service
                // stops with reason 3. Without one everything is released and the service stops
                // itself.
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
                // Both P-variants use command 38, told apart by the second argument: 0 for PNEXT,
                // -1 for PPREV.
                sendCommand(38, 0);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PPREV")) {
                sendCommand(38, -1);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_STOP")) {
                // The pending update is cleared only when nothing is running or playing and
                // autoClose is set. The stop command is sent either way.
                if (!isRunning() && !isPlaying() && autoClose) {
                    clearPendingUpdate(true);
                }
                sendCommandDefault(0);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_STOP_NF")) {
                // Foreground is left before the stop command is sent, and only when not running.
                if (!isRunning()) {
                    leaveForeground();
                }
                sendCommandDefault(0);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PLAY")) {
                sendCommandDefault(1);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_UI")) {
                openUi();
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_SEARCH")) {
                sendCommandWithValue(16, 250);
            } else if (!TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP")
                    && !TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE")) {
                if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_RECORDER_RECORD")) {
                    sendCommandDefault(40);
                } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_STOP_FULL")) {
                    sendCommand(0, 2);
                } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_STOP_FULL_NF")) {
                    if (!isRunning()) {
                        leaveForeground();
                    }
                    sendCommand(0, 2);
                }
            } else if (intent != null) {
                if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE")) {
                    setShuffle(intent.getBooleanExtra("v", shuffle));
                } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP")) {
                    toggleLoopMode();
                }
            }
        }
    }

    public void postMuteFlag(boolean mute) {
        handler.obtainMessage(10, mute ? 1 : 0, 0).sendToTarget();
    }

    public final void sendPlayerCommand(String command) {
        eventQueue2.post(command);
    }

    public void postRescan(String path) {
        handler.obtainMessage(26, path).sendToTarget();
    }

    public final void unregisterUiReceiver() {
        ConnectivityBroadcastHandler receiver = uiReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            uiReceiver = null;
        }
    }

    public void clearLastQuery() {
        lastQuery = null;
    }

    // Until the service is ready, a start is queued first; the action itself runs once ready
    public void dispatchIntent(Intent intent) {
        String action;
        // A null intent, which a sticky restart delivers, is treated as ACTION_IDLE. An intent
        // with no action is dropped while an audio route exists; otherwise it also becomes
        // ACTION_IDLE.
        if (intent == null) {
            postAction(true, false, new CommandIntent(intent, "com.ralbenex.mp.ACTION_IDLE"));
            action = "com.ralbenex.mp.ACTION_IDLE";
        } else {
            action = intent.getAction();
            if (action == null) {
                if (hasAudioRoute) {
                    return;
                }
                postAction(true, false, new CommandIntent(intent, "com.ralbenex.mp.ACTION_IDLE"));
                action = "com.ralbenex.mp.ACTION_IDLE";
            }
        }
        // The route flag is read once here, and the same value decides both the queuing checks
        // below and the direct run at the end. With a route nothing is queued and the action runs
        // at once.
        boolean hasRoute = hasAudioRoute;
        // FOREGROUND and CLOSE are never queued, so without an audio route they have no effect. An
        // action not listed below is neither queued nor handled.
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
                // Only PLAY queues its start with play set to true; every other action starts
                // without it.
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
        if (hasRoute) {
            handleAction(intent, action);
        }
    }

    public void postRecordEnabled(boolean enabled) {
        // The flag travels as arg1, 1 or 0, delivered after 100.
        sendDelayedMessage(40, enabled ? 1 : 0, 0, 100);
    }

    public void postVolume(float level) {
        Message message = handler.obtainMessage(17);
        if (message != null) {
            // The level is sent in ten-thousandths and truncated: 0.75 becomes 7500 and 0.33333
            // becomes 3333.
            message.arg1 = (int) (level * 10000.0F);
            message.sendToTarget();
        }
    }

    public final void unregisterPowerReceiver() {
        // The flag is cleared even when no receiver is held. Clearing the field makes a repeat
        // call skip unregisterReceiver, which throws for a receiver that is not registered.
        powerReceiverRegistered = false;
        PowerBroadcastHandler receiver = powerReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            powerReceiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int newOrientation = configuration.orientation;
        // Only orientation changes count, and event 51 is posted only when a media session exists.
        if (newOrientation != orientation) {
            orientation = newOrientation;
            if (NeutronMP.hasMediaSession()) {
                postEvent(51);
            }
        }
    }

    @Override
    public void onCreate() {
        // Defaults are set before created is raised and the service is attached, and startUp runs
        // last.
        initDefaults();
        created = true;
        NeutronMP.attachService(this);
        startUp();
    }

    @Override
    public void onDestroy() {
        // A failure in cleanUp is printed and swallowed so it does not escape onDestroy.
        try {
            cleanUp();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * onStartCommand is overridden without calling super, so it never forwards here. Each start is
     * dispatched only once.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        dispatchIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        dispatchIntent(intent);
        // START_STICKY lets the system recreate a killed service and call this again with a null
        // intent, which dispatchIntent turns into ACTION_IDLE.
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
        // The cover is stored even when updateArtwork reports no change. The UI and remote
        // controls are refreshed only when it does.
        this.artworkPayload = cover;
        if (updateArtwork()) {
            if (isSessionActive()) {
                runWhenReady(2);
                scheduleTimeUpdate();
            }
            if (NeutronMP.hasMediaSession()) {
                MediaSessionController controller = this.volumeController;
                if (controller != null) {
                    controller.onPowerAction();
                }
            } else if (NeutronMP.hasRemoteControl()) {
                RemoteControlController listener = appListener;
                if (listener != null) {
                    listener.onSkip();
                }
            }
        }
    }

    public void requestSetAsRingtone(String album, String artist, String title) {
        // Requests without an album are dropped, while artist and title may be null. The work runs
        // later on the handler as message 15.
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
        releaseAll();
        stopSelf();
    }

    public final Notification buildNotification() {
        Notification notification;
        // A media-style notification is used when both the platform and the helper allow it.
        // Otherwise a plain Notification gets a content intent and CLOSE as its delete intent,
        // then the remote-control or legacy layout.
        if (NeutronMP.hasMediaStyle() && MediaNotificationHelper.isAvailable()) {
            notification = MediaNotificationHelper.build(this, null);
        } else {
            PendingIntent intent = createContentIntent(null, PendingIntent.FLAG_UPDATE_CURRENT);
            notification = new Notification();
            notification.contentIntent = intent;
            notification.deleteIntent = createActionIntent("com.ralbenex.mp.ACTION_CLOSE");
            if (NeutronMP.hasRemoteControl()) {
                decorateNotification(notification);
            } else {
                decorateLegacyNotification(notification);
            }
        }
        // Ticker, icon and the ongoing, no-clear and foreground flags apply on every path.
        notification.tickerText = getAppName() + " - " + artist + " - " + album;
        notification.icon = R.drawable.notification_play;
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE;
        return notification;
    }

    public final void clearCover() {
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
        // Several states go out under two keys each, playing/isplaying, paused/ispaused and
        // duration/trackLength, and the id extras are always 0.
        intent.putExtra("player", AppConstants.playerName);
        intent.putExtra("package", AppConstants.packageName);
        intent.putExtra("id", 0L);
        intent.putExtra("artist", artist);
        intent.putExtra("album", album);
        intent.putExtra("track", sourceId);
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
        // A sticky broadcast stays available to receivers registered later.
        if (sticky) {
            sendStickyBroadcast(intent);
        } else {
            sendBroadcast(intent);
        }
    }

    /**
     * The reported duration is the time remaining, so the total is rebuilt from it. Position 30000
     * with 170000 left gives duration 200000.
     */
    public final void updatePlaybackTime(PlaybackTime playbackTime) {
        this.playbackTime = playbackTime;
        long previous = position;
        long newPosition = playbackTime.position;
        // The jump is positive when moving back and negative when moving forward. A tick from
        // 60000 to 61000 moves 1000 and is not pushed; a jump from 60000 back to 10000 moves 50000
        // and is.
        long jump = previous - newPosition;
        position = newPosition;
        duration = newPosition + playbackTime.duration;
        bufferSize = playbackTime.bufferSize;
        if (isSessionActive()) {
            // Progress refresh runs at most every 1000 while the UI is visible and every 10000
            // otherwise. Both are measured from lastLogTime, which this method does not set.
            int interval = isUiVisible() ? 1000 : 10000;
            if (NeutronMP.now() - lastLogTime > interval) {
                runWhenReady(4);
            }
        }
        // Only a seek-like jump is pushed to the remote controls
        if (Math.abs(jump) > 2500L) {
            // A media session takes precedence, and the remote-control listener is used only when
            // there is none. setCoverData and updateBroadcastMeta follow the same rule.
            if (NeutronMP.hasMediaSession()) {
                MediaSessionController controller = this.volumeController;
                if (controller != null) {
                    controller.updatePosition(position);
                }
            } else if (NeutronMP.hasRemoteControl()) {
                RemoteControlController listener = appListener;
                if (listener != null) {
                    listener.updatePosition(position);
                }
            }
        }
    }

    public void postSongInfo(String name, String value, boolean flag) {
        SongInfo info = new SongInfo();
        info.name = name;
        info.value = value;
        info.flag = flag;
        Message message = handler.obtainMessage(22);
        if (message != null) {
            message.obj = info;
            message.sendToTarget();
        }
    }

    public final void unregisterProximitySensor() {
        ProximitySensor sensor = proximitySensor;
        if (sensor == null) {
            return;
        }
        sensor.unregister(this);
        proximitySensor = null;
    }

    public final Notification decorateNotification(Notification notification) {
        NotificationLayoutHelper.apply(this, notification);
        if (NeutronMP.hasBigNotification()) {
            LargeNotificationBuilder.apply(this, notification);
        }
        if (NeutronMP.hasMediaSession()) {
            MediaNotificationHelper.apply(this, notification);
        }
        return notification;
    }

    public final void updateArtworkSize() {
        int size = 0;
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The smaller screen side is used, so 1080×1920 gives 1080. A failure leaves 0, which
            // falls back to 300.
            size = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        } catch (Throwable e) {}
        artworkSize = size == 0 ? 300 : size;
    }

    public void sendPlaybackComplete() {
        sendBroadcast(new Intent("com.android.music.playbackcomplete"));
    }

    public final void updateBroadcastMeta(long trackId, int newMode) {
        // Updates for any track other than the current one are dropped. Remote controls are told
        // only when the mode actually changes.
        if (lastPosition != trackId) {
            return;
        }
        boolean changed = mode != newMode;
        mode = newMode;
        if (changed) {
            if (NeutronMP.hasMediaSession()) {
                MediaSessionController controller = this.volumeController;
                if (controller != null) {
                    controller.updatePlaybackState();
                }
            } else if (NeutronMP.hasRemoteControl()) {
                RemoteControlController listener = appListener;
                if (listener != null) {
                    listener.updatePlaybackState();
                }
            }
        }
    }

    public void postAction(boolean start, boolean play, CommandIntent command) {
        // Sent as message 0, so handleStart runs on the handler's thread in posting order rather
        // than on the caller's.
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
        FullNotificationBuilder.apply(this, notification);
        return notification;
    }

    public final void refreshVolume() {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        if (audioManager == null) {
            return;
        }
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The STREAM_MUSIC index is stored with its time and passed with the stream maximum, for
        // example 7 of 15.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeTime = NeutronMP.now();
        updateProgress(volume, streamMaxVolume);
    }

    public void sendSettingsBroadcast() {
        // Sent only while eventQueue2 is active.
        if (eventQueue2.isActive()) {
            Intent intent = new Intent("com.android.music.settingchanged");
            int shuffleMode = shuffle ? 1 : 0;
            int repeatMode = repeatOn ? 1 : 0;
            intent.putExtra("shuffle", shuffleMode);
            intent.putExtra("repeat", repeatMode);
            intent.putExtra("neutron", true);
            sendBroadcast(intent);
        }
    }

    /**
     * newArtist, newAlbum and title must not be null, since their lengths are read unchecked.
     * remaining is the time left, so duration becomes newPosition + remaining.
     */
    public final void updateTrack(int newFlags, long trackId, String newArtist, String newAlbumArtist,
            String newAlbum, String title, long newPosition, long remaining, int newTrackNumber,
            int newDiscNumber) {
        // The old values are compared and saved before they are overwritten, so onTrackChanged
        // receives the previous position and duration.
        boolean flagsChanged = flags != newFlags;
        boolean trackChanged = this.lastPosition != trackId;
        long previousDuration = duration;
        long previousPosition = position;
        flags = newFlags;
        // Widgets leave compact mode unless artist, album and title are all empty and nothing is
        // playing.
        compactWidgets = !(newArtist.length() == 0 && newAlbum.length() == 0 && title.length() == 0
                && !isPlaying());
        this.lastPosition = trackId;
        artist = newArtist;
        album = newAlbum;
        this.sourceId = title;
        // A null or empty album artist falls back to the track artist.
        if (newAlbumArtist != null && newAlbumArtist.length() != 0) {
            albumArtist = newAlbumArtist;
        } else {
            albumArtist = artist;
        }
        duration = newPosition + remaining;
        position = newPosition;
        this.trackNumber = newTrackNumber;
        this.discNumber = newDiscNumber;
        // A new track id resets mode to 0.
        if (trackChanged) {
            mode = 0;
        }
        publishMetadata();
        // While running, the notification is refreshed. Otherwise a pending update is cleared only
        // if playback is on.
        if (!isRunning()) {
            if (isPlaying()) {
                clearPendingUpdate(false);
            }
        } else {
            refreshNotification();
        }
        if (trackChanged || flagsChanged) {
            onTrackChanged(trackChanged, flagsChanged, previousPosition, previousDuration);
        }
    }

    public void releaseScrobbler() {
        LastFmScrobbler scrobbler = this.lastFmScrobbler;
        if (scrobbler != null) {
            scrobbler.detach(this);
        }
        this.lastFmScrobbler = null;
    }
}
