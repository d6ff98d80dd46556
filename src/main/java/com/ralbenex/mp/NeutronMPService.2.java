package com.ralbenex.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import unnamed.AssetInstaller;
import unnamed.EventQueue;
import unnamed.ExternalAppHandler;
import unnamed.ImageLoader;
import unnamed.NotificationBuilders;
import unnamed.ProximitySensor;
import unnamed.ServiceGate;

public class NeutronMPService extends Service {
    public static Method startForegroundMethod;
    public ServiceHandler handler;
    public ProximitySensor scrobbler;
    public Set<Integer> enabledMessages;
    public ServiceSettings settings;
    public String lastAction;
    public PlaybackEngine playbackEngine;
    public WeakReference<NeutronMPCore> coreRef = null;
    public Object lock = null;
    public boolean initialized = false;
    public boolean active = true;
    public boolean inCall = false;
    public boolean isBound = false;
    public int mediaState = 0;
    public int headsetState = 0;
    public int flags = 0;
    public long lastPosition = 0L;
    public boolean hasAudioRoute = false;
    public boolean shuffle = false;
    public boolean repeatOn = false;
    public ExternalAppHandler dispatcher = null;
    public String mediaIdentifier = null;
    public boolean appInitialized = false;
    public long lastBroadcastTime = 0L;
    public long lastEffectTime = 0L;
    public A2DPHeadsetBroadcastsHandler a2dpReceiver = null;
    public NeutronMPMediaButtonHandler mediaButtonHandler = null;
    public MediaServiceBroadcastHandler mediaBroadcastHandler = null;
    public ComponentName launcherComponent = null;
    public RemoteControlController appListener = null;
    public MediaSessionController volumeController = null;
    public PowerBroadcastHandler powerReceiver = null;
    public AudioFocusController listener = null;
    /**
     * Holds "-" until updateTimeText writes the formatted time.
     */
    public String emptyPlaceholder = new String("-");
    public PlaybackTime playbackTime = null;
    public String artworkKey = null;
    public long lastUpdateTime = 0L;
    public int artworkHash = 0;
    public Bitmap artwork = null;
    public Artwork artworkPayload = null;
    public int lastKeyState = 0;
    public int lockFlags = 0;
    public long lastLogTime = 0L;
    public boolean autoPlayPending = false;
    public int notificationId = 3486;
    public boolean autoPlay = false;
    public boolean coreRunning = false;
    public int notificationMask = 0;
    public WifiManager.WifiLock wifiLock = null;
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Used as both width and height bounds when decoding artwork.
     */
    public int artworkSize = 300;
    public int errorCount = 0;
    public int connectionCount = 0;
    public Vector<Integer> pendingQueue = null;
    public String encodedTag = new String(new int[]{85}, 0, 1) + new String(new int[]{73}, 0, 1)
            + new String(new int[]{86}, 0, 1) + new String(new int[]{101}, 0, 1) + new String(new int[]{114}, 0, 1);
    public long startMillis = NeutronMP.currentTime();
    public EventQueue eventQueue = new EventQueue(startMillis);
    public boolean connected = false;
    /**
     * -16777216 is 0xFF000000, which is opaque black in ARGB.
     */
    public int backgroundColor = -16777216;
    public int audioSessionId = 0;
    public List<String> extraOptions = new ArrayList<>();
    public int loopMode = 0;

    public final void updateNotifications() {
        updateIdleNotification();
        updateActiveNotification();
    }

    /**
     * playbackTime must be non-null. A start and end time both of 0 count as no valid time.
     */
    public final boolean hasValidTime() {
        return !hasInvalidTime() && !hasFlag8() &&
            (this.playbackTime.startTime != 0 || this.playbackTime.endTime != 0);
    }

    public void postPlaybackInfo(int hours, int minutes, int seconds, int totalHours, int totalMinutes,
                                 int totalSeconds, int state, long startTime, long endTime) {
        // Any failure building or posting the message, such as a null handler, is printed and
        // dropped.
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
            this.handler.obtainMessage(4, run).sendToTarget();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    @TargetApi(value = 14)
    public void startVisualizer() {
        if (!NeutronMP.isIcsOrLater()) {
            return;
        }
        if (this.appListener != null) {
            return;
        }

        RemoteControlController listener = new RemoteControlController();
        this.appListener = listener;
        // A controller that fails to start is dropped, so a later call tries again.
        if (!this.appListener.start()) {
            this.appListener = null;
        }
    }

    public void sendToCore(Message m) {
        // With no live core or no core handler, the message is silently not delivered.
        NeutronMPCore core = getActiveCore();
        if (core != null && core.handler != null) {
            m.setTarget(core.handler);
            m.sendToTarget();
        }
    }

    @TargetApi(value = 14)
    public void stopVisualizer() {
        if (!NeutronMP.isIcsOrLater()) {
            return;
        }
        if (this.appListener != null) {
            this.appListener.release();
            this.appListener = null;
        }
    }

    public final void stopSession() {
        if (this.dispatcher == null) return;
        // An enabled dispatcher is kept and resumed. A disabled one gets initAsync and is then
        // released from this service.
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

    public void postTimedCall(final long a1, final int a2) {
        this.handler.obtainMessage(36, new Runnable() {
            @Override
            public void run() {
                dispatchTimedCall(NeutronMPService.this, a1, a2);
            }
        }).sendToTarget();
    }

    public final void setMessageEnabled(int msg, boolean enabled) {
        if (enabled) {
            // Set semantics make a repeated enable or disable a no-op.
            this.enabledMessages.add(msg);
        } else {
            this.enabledMessages.remove(msg);
        }
    }

    public final void sendDelayedMessage(int what, int arg1, int arg2, int delay) {
        if (this.handler == null) {
            return;
        }
        // Removing pending messages with the same what first means only the newest request is
        // delivered.
        this.handler.removeMessages(what);
        this.handler.sendMessageDelayed(this.handler.obtainMessage(what, arg1, arg2), delay);
    }

    public final boolean updateArtwork() {
        int hash = 0;
        // With no image bytes, the artwork counts as changed when the key differs or either key is
        // null. When bytes are present, this result is replaced by the hash and position test
        // below. artworkPayload must be non-null here.
        boolean changed = this.artworkKey == null || this.artworkPayload.key == null
                || !this.artworkKey.equals(this.artworkPayload.key);
        if (this.artworkPayload.imageBytes != null) {
            hash = computeHash(this.artworkPayload.imageBytes);
            changed = this.artworkHash != hash
                    || this.lastUpdateTime != this.lastPosition;
        }
        if (changed) {
            if (this.artwork != null) {
                this.artwork = null;
            }

            this.artworkKey = this.artworkPayload.key;
            this.lastUpdateTime = this.lastPosition;
            this.artworkHash = hash;
            byte[] bytes = this.artworkPayload.imageBytes;
            if (bytes == null || bytes.length == 0) {
                // An empty key or "LOGO" is never decoded as a path, so artwork stays null and the
                // method still returns true.
                if (this.artworkKey != null && this.artworkKey.length() != 0
                        && !this.artworkKey.equals("LOGO")) {
                    this.artwork = ImageLoader.decodePath(this.artworkKey,
                            this.artworkSize, this.artworkSize);
                }
            } else {
                this.artwork = ImageLoader.decodeBytes(bytes, this.artworkSize, this.artworkSize);
            }

            // The bytes are dropped once decoded, so the next call with the same payload falls
            // back to the key comparison and returns false unless the key changed.
            this.artworkPayload.imageBytes = null;
            return true;
        }

        return false;
    }

    public final void updateIdleNotification() {
        if (!isIdleNotificationShown()) {
            return;
        }
        NotificationBuilders.cancel(this, "com.ralbenex.mp.ntf_idle");

        notificationMask &= ~1;
    }

    public boolean hasInvalidTime() {
        return this.playbackTime.totalSeconds < 0 || this.playbackTime.totalMinutes < 0
                || this.playbackTime.totalHours < 0;
    }

    public void postTrackInfo(final int type, final long id, final String album, final String artist, final String title, final String artwork,
                       final long length, final long mtime, final int atime, final int year) {
        this.handler.obtainMessage(3, new Runnable() {
            @Override
            public void run() {
                dispatchTrackInfo(NeutronMPService.this, type, id, album, artist, title,
                        artwork, length, mtime, atime, year);
            }
        }).sendToTarget();
    }

    public final void restartIfNeeded() {
        if (isRunning()) {
            this.markStopped();
            this.scheduleTimeUpdate();
        }
    }

    public final void sendDelayedObject(int what, Object obj, int delay) {
        if (handler == null) {
            return;
        }

        // Same replace-pending rule as sendDelayedMessage, so rapid calls collapse into one
        // delivery after the last delay.
        handler.removeMessages(what);
        handler.sendMessageDelayed(handler.obtainMessage(what, obj), delay);
    }

    public final void updateProgress(int event, int delay) {
        // The result is in hundredths of a percent, for example 30 of 120 gives 2500. A delay of 0
        // throws ArithmeticException, and event above 214748 overflows int before the division.
        this.headsetState = event * 10000 / delay;
    }

    public final void updateActiveNotification() {
        if (!isActiveNotificationShown()) {
            return;
        }
        NotificationBuilders.cancel(this, "com.ralbenex.mp.ntf_active");

        this.notificationMask &= ~2;
    }

    public final boolean isServiceEnabled() {
        return NeutronMP.isEnabled(this);
    }

    public void sendMessage(int what) {
        Message msg = Message.obtain();
        if (msg == null) {
            return;
        }
        msg.what = what;
        sendToCore(msg);
    }

    public final void sendStorageState() {
        // Sends 1 when a proximity sensor is present, 0 otherwise.
        this.sendCommand(25, 11, ProximitySensor.hasProximitySensor(this) ? 1L : 0L);
    }

    @SuppressLint(value = "InlinedApi")
    public void toggleAudioEffectSession() {
        if (!NeutronMP.supportsAudioEffects()) {
            return;
        }

        long currentTime = NeutronMP.currentTime();
        // Keeps effect broadcasts at least 2000 ms apart by sleeping on the calling thread.
        // Example: 500 ms since the last one sleeps 1500 ms. A delta of 0 or less, or 2000 and
        // more, does not sleep.
        long delta = currentTime - this.lastEffectTime;
        if (delta > 0 && delta < 2000) {
            try {
                Thread.sleep(2000 - delta);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A session is opened only while not active and with effects enabled; every other case
        // sends the close action.
        int open = !this.active && settings.isAudioEffectsEnabled() ? 1 : 0;
        this.audioSessionId = this.getAudioSession();
        // A session id of 0 sends nothing and leaves lastEffectTime unchanged.
        if (this.audioSessionId != 0) {
            Intent intent = new Intent(open == 1
                        ? "android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION"
                        : "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
            intent.putExtra("android.media.extra.AUDIO_SESSION", this.audioSessionId);
            intent.putExtra("android.media.extra.PACKAGE_NAME", this.getPackageName());
            intent.putExtra("android.media.extra.CONTENT_TYPE", 0);
            this.sendBroadcast(intent);
            this.lastEffectTime = NeutronMP.currentTime();
            if (open == 0) {
                // After a close the id is reset, so a later close with no open in between sends
                // nothing.
                this.audioSessionId = 0;
            }
        }

    }

    public final void releaseWakeLock() {
        // The field is cleared after release, so a second call does nothing.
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
        Message msg = Message.obtain();
        if (msg == null) {
            return;
        }
        msg.what = what;
        msg.obj = arg;
        sendToCore(msg);
    }

    public final void updateHFeedbackSetting() {
        postSongInfo("DeviceHFeedback", NeutronMP.isHapticFeedbackEnabled(this) ? "1" : "0", false);
    }

    public final void updateEffectState() {
        if (!NeutronMP.supportsMediaSession()) {
            if (!NeutronMP.isIcsOrLater() || this.appListener == null) {
                return;
            }
            this.appListener.refresh();
        } else {
            if (this.volumeController == null) return;
            this.volumeController.refresh();
        }
    }

    public final void releaseWifiLock() {
        // The field is cleared after release, so a second call does nothing.
        if (this.wifiLock == null) {
            return;
        }
        this.wifiLock.release();
        this.wifiLock = null;
    }

    public boolean isPlayerActive() {
        // With a media session, the session controller decides. Otherwise a registered media
        // button handler counts as active.
        if (NeutronMP.supportsMediaSession() && this.volumeController != null) {
            return this.volumeController.isActive();
        }
        return this.mediaButtonHandler != null;
    }

    public void sendCoreCommand(int cmd) {
        NeutronMPCore core = getActiveCore();
        if (core == null) return;
        core.handleCommand(cmd);
    }

    public final void updateDisplay() {
        if (hasFlag8()) {
            return;
        }
        if (this.listener != null) {
            this.listener.update(this);
        }
    }

    public final void setLoop(boolean enabled) {
        this.repeatOn = enabled;
        this.postSongInfo("Loop", this.repeatOn ? "1" : "0", true);
    }

    public final void updatePlaybackState() {
        boolean playing = isPlaying();
        // && binds tighter than ||. Playback runs when playing, or when autoPlay is pending with
        // loopMode 0.
        boolean shouldRun = playing || autoPlay && loopMode == 0;
        // shouldStay already includes shouldRun, so the check below is true whenever shouldRun is.
        boolean shouldStay = shouldRun || loopMode != 0 && isRunning();

        if (shouldRun || shouldStay || isBound || autoPlay) {
            this.initRemoteControl();

            try {
                if (shouldRun) {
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
        AssetInstaller info = AssetInstaller.create(this);
        if (info == null) {
            sendMessageWithObject(8,
                "Neutron failed to locate assets on your device. Please check if device has enough free storage space, otherwise please report to the technical support.");
            return false;
        }

        this.sendCoreCommand(90);
        String packageId = this.appendPlaylistInfo(info.baseDir);
        String externalEncoded = NeutronMP.supportsMediaSession()
                ? NeutronMP.encodePath(FileUtil.getInstance().getExternalDir(this)) : null;
        this.appInitialized = isStandalone();
        this.mediaIdentifier = new String(NeutronMP.PACKAGE);
        this.initSettings();
        this.resetState();
        this.readVolume();
        this.loadPreferences();

        boolean wakeRequired = this.lockFlags != 0
                && (!showError || playImmediately);
        // Integer.MIN_VALUE sets only the top bit, leaving the lockFlags bits as they are.
        int flags = this.lockFlags | (wakeRequired ? Integer.MIN_VALUE : 0);
        int idle = cmd != null && cmd.action.equals("com.ralbenex.mp.ACTION_IDLE") ? 1 : 0;
        // Example: an idle action gives 0x102, any other command or a null cmd gives 0x2.
        int audioFlags = idle << 8 | 2;

        // The version argument packs targetSdkVersion into the upper 16 bits. Example: target 28
        // with versionCode 5 gives 0x1C0005. A versionCode above 0xFFFF would spill into the
        // target bits.
        int result = NeutronMP.APPStart(this,
                notificationId,
                getApplicationInfo().targetSdkVersion << 16 | NeutronMP.versionCode,
                flags,
                audioFlags,
                info.homeFolder,
                info.homeDir,
                info.appDir,
                info.cacheDir,
                packageId,
                info.libDir,
                externalEncoded,
                getStoragePath(),
                getInstallSource(),
                NeutronMP.getSystemInfo(),
                getLocaleString());
        // Sent after the start call whatever its result, so 90 and 100 always come in pairs once
        // assets were found.
        this.sendCoreCommand(100);
        // Only a result of exactly 1 counts as started; any other value is shown in hex in the
        // error message.
        this.hasAudioRoute = result == 1;
        if (!this.hasAudioRoute) {
            sendMessageWithObject(8, "Neutron core failed to start. Please try again. If this error appears again please report to the developer {developer@mail.example} along with device model and error: "
                    + Integer.toHexString(result));
            return false;
        }

        if (showError) {
            NeutronMP.UIOnVisible(false, false, false);
            this.handler.sendEmptyMessageDelayed(31, 5000L);
        }

        // Receivers, observers and session setup run only after a successful start. Both failure
        // returns above leave none of them registered.
        this.loadState();
        this.sendStorageState();
        this.updateHFeedbackSetting();
        this.updateAudioConfig();
        this.updateOutputMode();
        this.registerMediaReceiver();
        this.registerA2dpReceiver();
        this.registerPowerReceiver();
        this.registerScreenReceiver();
        this.registerHeadsetReceiver();
        this.registerMediaButtons();
        this.startTicker();
        this.registerPhoneListener();
        this.registerDockReceiver();
        this.registerSettingsObserver();
        this.initMediaSession();
        this.initWidgets();
        this.initNotifications();
        this.registerPackageReceiver();
        this.restoreState();

        if (showError && !playImmediately) {
            this.sendCommandDefault(0);
        }

        this.onStarted();
        this.notifyStarted();
        this.finishStart();
        return true;
    }

    public boolean hasSecondaryPlayer() {
        return this.volumeController != null;
    }

    public void postAsync(final Object args, final boolean flag) {
        this.handler.obtainMessage(44, new Runnable() {
            @Override
            public void run() {
                dispatchAsync(NeutronMPService.this, args, flag);
            }
        }).sendToTarget();
    }

    public final void clearPendingUpdate(boolean updateState) {
        // Does nothing unless autoPlay is pending; a time update is scheduled only when
        // updateState is true.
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
        this.postSongInfo("Shuffle", this.shuffle ? "1" : "0", true);
    }

    public final void updateNotifications2() {
        if (isIdleNotificationShown()) {
            NotificationBuilders.update(this, "com.ralbenex.mp.ntf_idle", this.hasAudioRoute);
        }
        if (isActiveNotificationShown()) {
            NotificationBuilders.update(this, "com.ralbenex.mp.ntf_active", this.hasAudioRoute);
        }
    }

    public int callIntMethod(String name) {
        if (startForegroundMethod == null) {
            return -1;
        }
        try {
            // A null result fails when unboxed, and that failure also returns -1, like a missing
            // method or a failed invoke.
            return (Integer) startForegroundMethod.invoke(this, name);
        } catch (Throwable throwable) {
            return -1;
        }
    }

    public boolean isFlag2Set() {
        return (flags & 2) == 2;
    }

    public void postSettingChange(final boolean flag, final int a1, final int a2) {
        this.handler.obtainMessage(6, new Runnable() {
            @Override
            public void run() {
                applySetting(flag, a1, a2);
            }
        }).sendToTarget();
    }

    public void sendCommandDefault(int v) {
        this.sendCommand(v, 0);
    }

    public void setCore(NeutronMPCore core) {
        // lock must be assigned before this runs, since synchronizing on null throws
        // NullPointerException.
        synchronized (this.lock) {
            if (this.coreRef != null) {
                // Setting the same core again is a no-op. Passing null only clears the reference.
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
        int state = 0;
        // The state is 2 when b is true and 0 otherwise.
        if (b) {
            state |= 2;
        }
        this.sendCommand(12, headsetState, state);
    }

    public final void resumeIfNeeded() {
        if (this.isServiceEnabled()) {
            this.resetState();
            this.markStopped();
            this.startFallback();
        }

        if (NeutronMP.supportsMediaSession() && NeutronMPMediaBrowserService.getInstance() != null) {
            this.toggleMediaBrowser();
        }
    }

    /**
     * Before Oreo there are no notification channels, so every channel counts as enabled.
     */
    public final boolean isChannelEnabled(String channel) {
        if (NeutronMP.isOreoOrLater()) {
            return this.isChannelImportant(channel);
        } else {
            return true;
        }
    }

    public void sendDelayedFlag(int id, boolean enabled) {
        if (this.handler != null && connected) {
            // Nothing is posted unless the service is connected; the flag is sent as arg2 (1 or 0)
            // after 100 ms.
            this.handler.sendMessageDelayed(this.handler.obtainMessage(16, id, enabled ? 1 : 0), 100L);
        }

    }

    public void sendCommandWithValue(int cmd, int v) {
        this.sendStateValue(cmd, 0, v);
    }

    public final void sendPackageEvent(String pkg) {
        NeutronMP.notifyPackage(this, pkg);
    }

    public final void releaseLocks() {
        // Releases the wake lock only while active and not in a call; every other state acquires
        // it.
        if (this.active && !this.inCall) {
            this.releaseWakeLock();
        } else {
            this.acquireWakeLock();
        }

    }

    public void notifyMetaChanged(boolean updateTime) {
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
                    // Importance 0 is NotificationManager.IMPORTANCE_NONE, meaning the user
                    // blocked the channel. A missing channel or any failure counts as enabled.
                    return notificationChannel.getImportance() != 0;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return true;
    }

    public final void requestDelayedUpdate(boolean updateTime) {
        // A delayed update is requested only when updateTime is set and the service is not
        // running.
        if (updateTime && !this.isRunning()) {
            this.scheduleMessage(41);
        }
    }

    public void sendCommand(int cmd, int v) {
        this.sendCommand(cmd, v, 0L);
    }

    @SuppressLint(value = "InlinedApi")
    public void registerA2dpReceiver() {
        // The null check keeps repeat calls from registering a second receiver. One receiver
        // listens under all three action names.
        if (this.a2dpReceiver == null) {
            IntentFilter filter = new IntentFilter("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
            filter.addAction("android.bluetooth.a2dp.intent.action.SINK_STATE_CHANGED");
            filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");

            this.a2dpReceiver = new A2DPHeadsetBroadcastsHandler();
            this.registerReceiver(this.a2dpReceiver, filter);
        }
    }

    public final void applyPlayerSettings() {
        ServiceGate.apply(this, settings.getServiceMode());
    }

    public String getInstallSource() {
        String source = "NONE";
        if (NeutronMP.isStoreInstall(this)) source = "APP_STORE";
        return source;
    }

    public final boolean isIdleNotificationShown() {
        return (this.notificationMask & 1) == 1;
    }

    public final void setStartedState(boolean started) {
        initialized = started;

        // Starting drops foreground mode when no track is active. Stopping reevaluates playback
        // only if the core is not already running.
        if (started) {
            if (!hasActiveTrack()) {
                stopForegroundMode();
            }
            resetPlaybackIndex();
            restartIfNeeded();
        } else {
            maybeAutoStart();
            if (!coreRunning) {
                updatePlaybackState();
            }
            refreshWidgets();
        }
    }

    public void sendStateValue(int what, int arg, int delay) {
        postDelayedCommand(what, arg, 0L, delay);
    }

    public void startTicker() {
        if (this.listener != null) {
            return;
        }

        if (!settings.isAudioFocusEnabled()) {
            return;
        }

        this.listener = new AudioFocusController();
        // A listener that fails to register is dropped, so a later call retries. Nothing is
        // created while audio focus is disabled in settings.
        if (!this.listener.register(this)) {
            this.listener = null;
        }
    }

    public final void updateTimeText() {
        if (this.playbackTime != null) {
            if (this.hasValidTime()) {
                int timeMode = settings.getTimeDisplayMode();
                // The hour field is shown only when elapsed or total hours are nonzero. Example:
                // 3:05 of 4:10 in the default mode gives "03:05 / 04:10".
                if (this.playbackTime.hours == 0 && this.playbackTime.totalHours == 0) {
                    if (timeMode == 1) {
                        // Mode 1 puts the total before the elapsed time. Mode 2 puts the elapsed
                        // time before formatPlaybackTime().
                        this.emptyPlaceholder = String.format(Locale.US,
                                "%02d:%02d / %02d:%02d",
                                this.playbackTime.totalMinutes, this.playbackTime.totalSeconds,
                                this.playbackTime.minutes, this.playbackTime.seconds);
                    } else if (timeMode == 2) {
                        this.emptyPlaceholder = String.format(Locale.US,
                                "%02d:%02d / ", this.playbackTime.minutes, this.playbackTime.seconds);
                        this.emptyPlaceholder = this.emptyPlaceholder + this.formatPlaybackTime();
                    } else {
                        // Locale.US keeps ASCII digits whatever the device locale. %02d pads but
                        // never truncates, so 125 minutes prints as "125".
                        this.emptyPlaceholder = String.format(Locale.US,
                                "%02d:%02d / %02d:%02d",
                                this.playbackTime.minutes, this.playbackTime.seconds,
                                this.playbackTime.totalMinutes, this.playbackTime.totalSeconds);
                    }
                } else if (timeMode == 1) {
                    this.emptyPlaceholder = String.format(Locale.US,
                                "%02d:%02d:%02d / %02d:%02d:%02d",
                                this.playbackTime.totalHours, this.playbackTime.totalMinutes,
                                this.playbackTime.totalSeconds, this.playbackTime.hours,
                                this.playbackTime.minutes, this.playbackTime.seconds);
                } else if (timeMode == 2) {
                    this.emptyPlaceholder = String.format(Locale.US, "%02d:%02d:%02d / ",
                                this.playbackTime.hours, this.playbackTime.minutes, this.playbackTime.seconds);
                    this.emptyPlaceholder = this.emptyPlaceholder + this.formatPlaybackTime();
                } else {
                    this.emptyPlaceholder = String.format(Locale.US,
                        "%02d:%02d:%02d / %02d:%02d:%02d",
                        this.playbackTime.hours, this.playbackTime.minutes, this.playbackTime.seconds,
                        this.playbackTime.totalHours, this.playbackTime.totalMinutes,
                        this.playbackTime.totalSeconds);
                }
            } else {
                this.emptyPlaceholder = this.formatTimeLabel();
            }
        } else {
            // With no playback info yet, the text falls back to the zero-time string resource.
            this.emptyPlaceholder = this.getString(R.string.time_zero_pl);
        }
    }

    // Cheap fingerprint over the length and the first 64 bytes of the image data.
    public final int computeHash(byte[] b) {
        // Only the length and the first 64 bytes count, so images that differ only after byte 64
        // with the same length hash alike. Each byte is sign-extended before the shift, so a
        // negative byte flips all higher bits. Example: {1, 2} gives 2 ^ (1 << 0) ^ (2 << 1) = 7.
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
        // A failed core preparation stops the whole service.
        if (!prepareCore(showError, playImmediately, cmd)) {
            stopSelf();
        }
    }

    public void sendCommand(int cmd, int v, long value) {
        this.queueCommand(cmd, 1, v, value);
    }

    public static class CommandIntent {
        public Intent intent;
        public String action;

        public CommandIntent(Intent intent, String action) {
            this.intent = intent;
            this.action = action;
        }
    }

    public class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean value) {
            super.onChange(value);
            if (isSettingsChangeSuppressed(NeutronMPService.this)) {
                return;
            }

            // Bursts of settings changes collapse into one message 46, delivered 250 ms after the
            // last change.
            NeutronMPService.this.handler.removeMessages(46);
            NeutronMPService.this.handler.sendEmptyMessageDelayed(46, 250L);
        }
    }

    public static class PlaybackTime {
        public int hours;
        public int minutes;
        public int seconds;
        public int totalHours;
        public int totalMinutes;
        public int totalSeconds;
        public int state;
        public long startTime;
        public long endTime;
    }

    public static class Artwork {
        public String key;
        public byte[] imageBytes;
    }

    public static class PlaybackFlags {
        public boolean enabled;
        public boolean active;
        public long startedAt;
        public long duration;
    }
}
