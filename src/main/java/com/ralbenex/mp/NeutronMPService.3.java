package com.ralbenex.mp;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import unnamed.ExternalAppHandler;
import unnamed.FileHandle;
import unnamed.IntentUtil;
import unnamed.MediaCallback;
import unnamed.MediaSessionWrapper;
import unnamed.ReflectionNames;
import unnamed.SourceLoader;
import unnamed.StorageUtil;

public class NeutronMPService extends Service {

	
	public class ChargingMonitor {
		
		public boolean connected = false;
		
		public ChargingMonitor(Context ctx) {
			refresh(ctx,true);
		}
		
		/**
		 * The posted state is skipped when it is unchanged, unless force is set. The constructor
		 * forces a refresh so the first state is always posted.
		 */
		public void refresh(Context ctx,boolean force) {
		
			boolean l=NeutronMP.isCharging(ctx);
			if (!force && l==connected) {
				return;
			}
			
			connected=l;
			
			if (connected)
				postWifiState(true);
			else
				postWifiState(false);
			
		}
		
	}
	
	public static class PlaybackTime {
		public int hours;
		public int minutes;
		public int seconds;
		public int bitrate;
		public int channels;
		public int bitDepth;
		public int channels2;
		public long startTime;
		public long endTime;
	}
	
	public static class PlaybackFlags {
		public boolean enabled;
		public boolean active;
		public long startedAt;
		public long duration;
	}
	
	public static class TrackInfo {
		public String title;
		public String artist;
		public String album;
	}
	
	public static class Artwork {
		public String key;
		public byte[] imageBytes;
	}

	public class UriQueue {
		public final ArrayList<Uri> uris = StorageUtil.listPermittedUris(NeutronMPService.this);
		public final Iterator<Uri> iterator = uris.iterator();

		/**
		 * Each call checks one URI. Once the list is exhausted, every further call reports
		 * completion again.
		 */
		public void processNext() {
			if (!iterator.hasNext()) {
				NeutronMPService.this.onUrisProcessed();
				return;
			}
			StorageUtil.checkUri(NeutronMPService.this, iterator.next());
		}
	}
	
	public class EmptyListener implements MediaCallback {
		
	}
	
	public WeakReference<NeutronMPCore> coreRef = null;
	public static Method contextMethod;
	public Object lock = null;
	public HandlerThread handlerThread;
	public ServiceHandler handler;
	public boolean initialized = false;

	public PlaybackEngine eventQueue2;
	
	public int mediaState = 0;
	public long volumeTime = 0L;
	public int headsetState = 0;

	public UriQueue artworkQueue;
	public boolean compactWidgets = false;
	public long lastPosition = 0L;
	public String artist = null;
	public String sourceId = null;
	public int trackNumber = 0;
	public int discNumber = 0;
	public boolean isBound = false;
	public boolean destroyed = false;
	public int audioFocus = -1;
	public long lastCommandTime = 0L;
	public boolean wasPlaying = false;
	public boolean isForeground = false;
	public boolean inCall = false;
	public ExternalAppHandler dispatcher = null;
	public SourceLoader pendingSource = null;
	public MediaSessionWrapper mediaSession;
	public HeadsetBroadcastsHandler headsetReceiver = null;
	public NeutronMPMediaButtonHandler mediaButtonHandler = null;
	public MediaServiceBroadcastHandler mediaBroadcastHandler = null;
	public RemoteControlController appListener = null;
	public MediaSessionController volumeController = null;
	public ChargingMonitor networkWatcher = null;
	public SettingsObserver settingsObserver = null;
	public AudioFocusController listener = null;
	public PlaybackTime playbackTime = null;
	public String artworkKey = null;
	public long lastUpdateTime = 0L;
	public int artworkHash = 0;
	public Bitmap artwork = null;
	public int lastKeyState = 0;
	public boolean statusFlag = false;
	public boolean hasWidget = false;
	public PlaybackFlags lastFlags = null;
	public boolean isInitialized = false;
	public boolean autoPlay3 = false;
	public TrackInfo pendingRingtone;

	public WifiManager.WifiLock wifiLock=null;

	public int connectionCount=0;
	
	public Vector<Integer> pendingQueue = null;
	public int loopMode=0;

	public void unregisterPhoneListener() {
		if (listener!=null) {
			listener.release2(this);
			listener=null;
		}
	}

	public final boolean isNotBusy2() {
		return !isReady();
	}

	public final PlaybackEngine getCore() {
		return eventQueue2;
	}

	@TargetApi(23)
	public final boolean canWriteSettings2() {
		return Settings.System.canWrite(this);
	}

	public final void handlePlayIntent(Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();
		// Intents without an action or data are ignored.
		if (action==null || uri==null)
			return;
		String desc="onPlayFile: ["+action+"] scheme["+uri.getScheme()+"] path["+uri.getPath()+"]";
		// For content URIs, playUri() is tried first. The file-descriptor path is used only if
		// that fails and content URIs can be opened.
		if (uri!=null && uri.getScheme().equalsIgnoreCase("content")) {
			if (!playUri(uri) && NeutronMP.canOpenContentUris()) {
				playFileDescriptor(uri);
			}
		} else {
			String path=IntentUtil.resolvePath(intent);
			if (path!=null) {
				NeutronMP.COREOnPlayFile(path,-1);
			}
		}

	}

	public void sendCommandWithValue2(int keyState, int value) {
		lastKeyState = keyState;
		postCommand(keyState, 65, value,0L);
	}

	public final void stopPlayback() {
		// The teardown runs only while bound and clears isBound, so repeated calls do not
		// unregister twice. Message 10 is sent on every call.
		if (isBound) {
			releaseMediaTask();
			unregisterHeadsetReceiver();
			unregisterA2dpReceiver();
			updateMediaReceivers(true);
			clearNetworkTracker();
			unregisterPowerReceiver();
			unregisterShutdownReceiver();
			unregisterPhoneListener();
			releaseSessionHelper();
			unregisterRemoteControl();
			unregisterExternalReceiver();
			unregisterThirdPartyReceiver();
			unregisterLockScreenReceiver();
			NeutronMP.APPStop(); // Tell the Activity to close it
			isBound = false;
			isForeground = false;
			lastPosition = 0;
			releaseCallback();
			releaseWifiLock();
			releaseWakeLock();
			notifyListener();
			updateNotifications();
			destroyed = true; // Mark Destroy
		}
		sendEmptyServiceMessage(10);
	}

	public final void stopForegroundMode() {
		stopForeground(true); // remove foreground
		isInitialized = false;
	}

	public UriQueue getPlayQueue() {
		return artworkQueue;
	}

	public final void findContextMethod() {
		try {

			// The method is cleared first, so a failed or unmatched lookup leaves it null. The
			// first name match, ignoring case, is kept.
			startForegroundLookupReset();

			String name = ReflectionNames.methodName();

			Method[] methods = Context.class.getDeclaredMethods();

			for (Method method : methods) {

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
		// When an intent is given, its extras replace both the query argument and the bundle. With
		// no intent and no bundle, nothing is played.
		if (intent != null) {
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
		// A missing focus or an empty query always falls back to "raw:last". Otherwise the query
		// is sent raw plus typed fields, each joined by "|". For example, album focus with query
		// "x" and no album extra gives "raw:x|album:x".
		if (focus != null && !TextUtils.isEmpty(query)) {
			if (TextUtils.equals(focus, "vnd.android.cursor.item/*")) {
				if (TextUtils.isEmpty(query)) {
					search = "raw:" + "last";
				} else {
					search = "raw:" + query + "|artist:" + query;
				}
			} else {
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
		String url = "search-play://" + search;
		NeutronMP.COREOnPlayFile(url,-1);
	}

	
	/**
	 * Any queued message of this type is removed before resending after 100 ms, so a burst of
	 * calls collapses into one message.
	 */
	public final void scheduleMessage(int type) {
		Handler handler = this.handler;
		// This check makes the method a no-op after stopHandlerThread() has cleared the handler.
		if (handler == null)
			return;
		handler.removeMessages(type);
		this.handler.sendEmptyMessageDelayed(type, 100L);
	}

	public final void releaseMediaTask() {
		if (mediaSession==null)
			return;
		mediaSession.release();
		mediaSession=null;
	}

	public final void resetPlaybackIndex() {
		audioFocus = -1;
		loopMode = 0;
		handler.removeMessages(1);
	}

	public final void resetShuffleAndLoop() {
		// The modes are reset before the shuffle and loop commands are sent and the settings are
		// applied.
		eventQueue2.resetModes();
		sendPlayerCommand("Shuffle");
		sendPlayerCommand("Loop");
		applyPlayerSettings();
	}

	public void setShuffleEnabled(boolean arg0) {
		autoPlay3=arg0;
		sendCommand(28, arg0?1:0);
	}

	public final void sendMessage(int type, Object obj) {
		sendDelayedObject(type, obj, 100);
	}

	public final void stopHandlerThread() {

		if (handlerThread == null)
			return;

		// The quit() call ends the looper, and join() waits for the thread to finish. After that,
		// message types 0..56 are cleared and the handler is dropped.
		handlerThread.quit();
		try {
			handlerThread.join();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		handlerThread = null;

		if (handler != null) {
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

	/**
	 * The value duration is in milliseconds, and hours wrap at 24. For example, 3725000 gives
	 * "01:02:05" and 125000 gives "02:05".
	 */
	public final String formatPlaybackTime() {
		if (this.playbackTime == null)
			return null;
		if (hasInvalidTime())
			return null;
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
		// The "track/disc " prefix is shown only when the setting is on and both numbers are
		// non-zero, for example "3/1 name".
		if (getCore().showTrackNumbers() && trackNumber != 0 && discNumber != 0)
			title = Integer.toString(trackNumber) + "/"
					+ Integer.toString(discNumber) + " " + sourceId;
		else
			title = sourceId;
		return title;
	}


	public final void updatePlayingState(boolean state) {

		// This reacts only to a change of state. The refresh runs only on entering the true state,
		// comparing against the position and playing snapshots taken on the previous change.
		if (inCall == state)
			return;

		inCall = state;

		if (inCall) {

			if (isPlaying()) {

				NeutronMPCore core = getActiveCore();

				if ((core==null || !core.visible) && eventQueue2.shouldOpenUi()) {
					openUi();
				}
			}

			refreshPlaybackState(lastCommandTime != lastPosition, wasPlaying != isPlaying());
		}

		lastCommandTime = lastPosition;

		wasPlaying = isPlaying();
		
	}

	public final void sendFlagsUpdate(boolean enabled, boolean active, long startedAt, long duration) {

		PlaybackFlags flags = new PlaybackFlags();

		// The enabled and active flags latch: once a sent update had either one true, every later
		// update keeps it true.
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

		sendMessage(43, flags);

		lastFlags = flags;
	}

	public final void unregisterHeadsetReceiver() {
		if (headsetReceiver == null)
			return;
		unregisterReceiver(headsetReceiver);
		headsetReceiver = null;
	}

	/**
	 * Each call cancels message 48 and restarts its 300000 ms (5 minute) delay.
	 */
	public final void loadPlaybackSource(boolean forceReset) {
		handler.removeMessages(48);
		handler.sendEmptyMessageDelayed(48, 300000L);
		// Only a forced reset with an external app binds it. Otherwise a loader from the source
		// provider is started, and postMute(false) runs only when no loader is available.
		if (forceReset && hasExternalApp()) {
			dispatcher.bind(new EmptyListener());
		} else {
			if (NeutronMP.getSourceProvider() != null) {
				pendingSource = NeutronMP.getSourceProvider().createLoader();
				if (pendingSource != null) {
					pendingSource.start(this);
					return;
				}
			}
			postMute(false);
		}
	}

	/**
	 * This returns position/duration scaled by factor, or 0 when duration is 0. For example,
	 * 30000/120000 with factor 1000 gives 250.
	 */
	public int scaleProgress(float factor) {

		float progress = 0;
		
		if (duration != 0) {
			progress=(float)position/(float)duration;
		}
		
		return (int) (progress * factor);
	}

	public Bitmap getAlbumArtCopy() {
		
		if (artwork == null)
			return null;
		
		Bitmap bmp = null;
		try {
			// A null config is replaced with ARGB_8888 so that copy() gets a valid format. The
			// copy is immutable.
			Bitmap.Config config = artwork.getConfig();

			if (config == null)
				config = Bitmap.Config.ARGB_8888;

			bmp = artwork.copy(config, false);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		// If copying fails, the app logo is decoded. The result is null only if both attempts
		// fail.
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
		if (isControllerActive()) {
			volumeController.setVolumeLevel(pos);
		} else {
			setSystemVolume(pos);
		}
		// The requested level is stored whichever path applied it.
		headsetState = pos;
	}

	public void scheduleTimeUpdate() {
		scheduleMessage(32);
	}

	public final void clearNetworkTracker() {
		networkWatcher=null;
	}

	public final void ensureSourceReady() {

		if (!hasExternalApp())
			return;
		
		if (dispatcher.canHandle(this, new MediaCallback() {}))
			return;
		
		scheduleIdleStop();
	}

	public String formatTimeLabel() {

		String text = null;

		if (playbackTime!=null) {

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
	
		Message msg = handler.obtainMessage(19, intent);
		msg.sendToTarget();

	}

	public final void setSystemVolume(int pos){
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if(audioManager== null)
			return;

		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// The value pos is on a 0..10000 scale. Adding half a volume step rounds to the nearest
		// level instead of down. For example, with max 15 the offset is 333, so pos 6400 becomes
		// 6733 and gives level 10 rather than 9, while pos 10000 still gives 15.
		float delta = 1.0f/(float)max/2.0f;
		pos += (int)(delta*10000);

		int level = (pos * max)/10000;
		// The stream is written only when the level changes. FLAG_SHOW_UI is added only while
		// isReady() is false. The level and time are recorded, and any pending message 46 is
		// cancelled.
		if(level!=current) {
			mediaState=level;
			volumeTime=NeutronMP.now();
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, (isNotBusy2() ? AudioManager.FLAG_SHOW_UI : 0) | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			handler.removeMessages(46);
		}
	}

	/**
	 * This always reports true, even when no message could be obtained.
	 */
	public boolean sendPendingMessage(int what) {
		Message msg = handler.obtainMessage(24);
		if (msg != null) {
			msg.arg1 = what;
			msg.sendToTarget();
		}
		return true;
	}

	public void updateMediaReceivers(boolean only_browser) {
		if (NeutronMP.usesMediaBrowser()) {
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


		// Only widget kinds not already enabled are checked against the installed widget IDs. Each
		// result is stored, and hasWidget is true if any kind is present.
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


		this.hasWidget = widget || mini || maxi;

	}

	/**
	 * The core is held weakly, so this returns null once it has been collected or was never set.
	 */
	public final NeutronMPCore getActiveCore() {
		synchronized (lock) {
			if (coreRef==null)
				return null;
			return coreRef.get();
		}
	}

	public void requestPlaybackReset() {
		handler.sendEmptyMessage(11);
	}
	
	public void setAsRingtone(final TrackInfo trackInfo,final boolean mode) {

		if (mode) {
			NeutronMPCore core = getActiveCore();
			if (core!=null) {
				// Without settings-write permission, the track is kept in pendingRingtone and
				// permission is requested. This only happens when mode is set and a core is
				// attached.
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

		// The title field holds the file path or content URI here. The artist and album fields go
		// into the TITLE and ARTIST columns below.
		FileHandle file_check = FileUtil.openFile(trackInfo.title);
		if (file_check==null) {
			sendPackageEvent(msg_file);
			return;
		}

		String path=null;
		long size=0;
		
		Uri uri=null;
		Uri documentUri=null;
		
		if (StorageUtil.isContentUri(trackInfo.title)) {
			documentUri = Uri.parse(trackInfo.title);
			if (documentUri==null) {
				sendPackageEvent(msg_file);
				return; 
			}
			path = FileUtil.getPath(this, documentUri);
			try {
				FileChannel channel = ((FileInputStream) file_check.stream).getChannel();							
				size = channel.size();
			} catch (IOException e) {
				sendPackageEvent(msg_file);
				return;
			}
		} else {
			File file = new File(trackInfo.title);
			if (!file.exists() || !file.isFile()) {
				sendPackageEvent(msg_file);
				return;
			}
			path = ((File) file_check.file).getAbsolutePath();
			size = ((File) file_check.file).length();
		}

		if (NeutronMP.usesDocumentUris()) {
			documentUri=Uri.parse(Uri.decode(StorageUtil.buildDocumentUris(this, path, false)[1].toString()));
		}

		String extension = FileUtil.getExtension(path);

		if (extension==null) {
			sendPackageEvent(msg_format);
			return;
		}		
        
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (mimeType==null) {
			sendPackageEvent(msg_format);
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

		// Any existing row for the same path is deleted first, so the insert does not add a second
		// entry. A failed delete is ignored.
		try {
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		try {						
			uri = resolver.insert(contentUri, values);
			message = null;
		} catch (Throwable ex) {
			// For document URIs the error text is dropped, and the lookup below may still find the
			// track.
			if (documentUri==null) {
				message = msg_sys;
				if (ex.getMessage() != null)
					message += ex.getMessage();
			} else {
				message = null;
			}
		}

		// When the insert failed or returned null, the existing media row for the title is
		// searched for instead.
		if (uri==null) {
			uri = FileUtil.findMediaUri(this, trackInfo.title);
		}

		if (uri != null) {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri);
				message = NeutronMP.getLabel("LBL__RNGT");
				if (message == null)
					message = "Ringtone";
				message += ": ";
				msg_sys = message + trackInfo.artist;
			} catch (Throwable ex) {
				if (documentUri == null) {
					if (ex.getMessage() != null)
						msg_sys += ex.getMessage();
				} else {
					msg_sys = message;
				}
			}
		} else {
			msg_sys = getString(R.string.msg_ringtone_fail) + ": " + path;
		}

		// The stream opened by openFile is closed only on this path, after the ringtone is set or
		// has failed.
		if (file_check.stream!=null) {
			try {
				((FileInputStream)file_check.stream).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		sendPackageEvent(msg_sys);

	}

	public void sendFlagMessage(boolean status) {
		Message msg = handler.obtainMessage(23);
		if (msg != null) {
			msg.arg1 = status ? 1 : 0;
			msg.sendToTarget();
		}
	}

	public void unregisterReceivers() {
		if (NeutronMP.hasVisualizer()) {
			stopVisualizer();
		}
		if (NeutronMP.hasMediaButtonSupport()) {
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

}
