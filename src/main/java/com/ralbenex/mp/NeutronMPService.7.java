package com.ralbenex.mp;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.ExternalAppHandler;
import unnamed.MediaCallback;
import unnamed.MediaSource;
import unnamed.StorageUtil;

public class NeutronMPService extends Service
{
    /*** SERVICE PROPERTIES ***/
	public ServiceHandler serviceHandler;
	public NMPlayerEventQueue eventQueue;
	public String pendingAction;
	public long startTime = 0;
	public Object lock = null;
	public IBinder binder = null;
	public boolean initialized = false;
	public boolean active = true;
	public boolean inCall = false;
	public boolean isBound = false;

	public int state = 0;
	public int mediaState = 0;
	public long volumeTime = 0;
	public int headsetState = 0;
	public int queueIndex = 0;
	public boolean compactWidgets = false;
	public long lastPosition = 0;
	public String artist = null;
	public String albumArtist = null;
	public String album = null;
	public String sourceId = null;
	public int errorCode = 0;
	public long duration = 0;
	public long position = 0;
	public boolean hasAudioRoute = false;
	public boolean destroyed = false;
	public long lastCommandTime = 0;
	public boolean isForeground = false;
	public boolean isBluetoothOn = false;
	public boolean shuffle = false;
	public boolean repeatOn = false;
	public int repeatMode = 0;
	public ExternalAppHandler dispatcher = null;
	public MediaSource pendingSource = null;
	public long lastEffectTime = 0;
	public NeutronMPMediaButtonHandler mediaButtonHandler = null;
	public NetworkMonitor networkWatcher = null;
	public RebootShutdownBroadcastHandler shutdownReceiver = null;
	public SettingsObserver settingsObserver = null;
	public String artworkKey = null;
	public int accentColor=0x7F000000;
	public int loopMode=0;

	@TargetApi(21)
	public class MediaSessionController
	{
		public RemoteVolumeProvider volumeProvider = null;
		public MediaMetadata.Builder metadataBuilder = null;
		public MediaSession session = null;
		public boolean ratingEnabled = false;

		public void adjustVolume(boolean volume)
		{
			// Maps true to ADJUST_RAISE (1) and false to ADJUST_LOWER (-1). Only valid while a
			// volume provider exists; see hasVolumeProvider.
			volumeProvider.onAdjustVolume(volume ? 1 : -1);
		}

		/**
		 * Text first, then art, then rating, all into the builder that publishMetadata has just
		 * created.
		 */
		public void refreshMetadata()
		{
			updateTextMetadata();
			updateArt();
			updateRating();
		}

		public class SessionCallback extends MediaSession.Callback
		{
			public NeutronMPMediaButtonHandler buttonHandler = new NeutronMPMediaButtonHandler();
			public boolean seekToggle = false;

			@Override
			public void onCustomAction(String action, Bundle extras)
			{
				// Null and unknown actions are ignored.
				if ( action == null )
					return;

				if(TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP"))
					runStopCheck(NeutronMPService.this);
				else if(TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE"))
					refreshWidgetsNow(NeutronMPService.this);
				else if(TextUtils.equals(action, "com.ralbenex.mp.ACTION_UI"))
					openUi();
			}

			@Override
			public void onFastForward()
			{
				// One flag serves both fast forward and rewind. The first press of either sends 1
				// and the next press of either sends 0, so starts and stops alternate across both
				// buttons.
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

				// If the button handler consumes the event, the default dispatch is skipped, so
				// one press never acts twice.
				boolean result = handled || super.onMediaButtonEvent(mediaButtonIntent);

				return result;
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
				NeutronMP.playMediaId(mediaId);
			}

			@Override
			public void onPrepareFromMediaId(String mediaId, Bundle extras)
			{
			}

			@Override
			public void onPlayFromSearch(String query, Bundle extras)
			{
				handleServiceIntent(NeutronMPService.this, null, query, extras);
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
				sendSeek(30, 0, pos);
			}

			@Override
			public void onSetRating(Rating rating)
			{
				if ( rating == null )
					return;

				// getStarRating returns -1 for a rating that is not star-based or is unrated. The
				// cast truncates and the clamp keeps the value in 0..5, so -1 becomes 0 and 4.7
				// becomes 4.
				int star = (int) rating.getStarRating();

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
				dispatchPair(NeutronMPService.this, 0, 0);
			}
		}

		public class RemoteVolumeProvider extends VolumeProvider
		{
			public int maxVolume = 100;
			public int currentVolume = 0;

			public RemoteVolumeProvider(int volumeControl, int maxVolume, int currentVolume)
			{
				super(volumeControl, maxVolume, currentVolume);

				// Read back from the base class after construction, so these fields hold what
				// VolumeProvider accepted.
				this.maxVolume = getMaxVolume();
				this.currentVolume = getCurrentVolume();
			}

			public float getVolumeRatio()
			{
				int cVolume = getCurrentVolume();
				// Float division keeps the fraction; 40 of 100 gives 0.4 instead of 0.
				float ratio = (float) cVolume / (float) maxVolume;

				return ratio;
			}

			public void applyVolume()
			{
				// The player is updated before the session reports the new level, and the report
				// goes out only after volume state has been refreshed.
				setRemoteVolume(NeutronMPService.this, currentVolume, maxVolume);
				updateVolumeState(NeutronMPService.this, true , true);
				setCurrentVolume(currentVolume);
			}

			public void setVolumeLevel( int percent )
			{
				// percent is on a 0..10000 scale. With maxVolume 100, 5000 gives 50.
				currentVolume = (percent * maxVolume) / 10000;
				setCurrentVolume(currentVolume);
			}

			@Override
			public void onAdjustVolume(int adjust)
			{
				// ADJUST_SAME changes nothing here but still reapplies the current level.
				if (adjust == AudioManager.ADJUST_RAISE)
					currentVolume++;
				else if ( adjust == AudioManager.ADJUST_LOWER )
					currentVolume--;

				// Keeps the level within 0..maxVolume before it is applied.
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
			// Below API 22 no rating type is set, but this still reports success.
			if ( !NeutronMP.isApi22OrLater() )
				return true;

			session.setRatingType(Rating.RATING_5_STARS);

			return true;
		}

		public void deactivate(boolean reset)
		{
			if ( session == null )
				return;

			// Without reset the session is kept and can be reused by activate.
			session.setActive(false);

			if ( reset )
			{
				// The callback is cleared before release so no further transport calls reach this
				// service.
				session.setCallback(null);
				session.release();
				session = null;
			}
		}

		public void onPowerAction()
		{
            if(getEventQueue(NeutronMPService.this).isActive())
			    togglePlayback();
		}

		public void publishMetadata()
		{
			if ( session == null )
				return;

			// A fresh builder on every publish stops fields from the previous track, such as art
			// when no bitmap is available, from carrying over.
			metadataBuilder = new MediaMetadata.Builder();

			if ( metadataBuilder == null )
				return;

			refreshMetadata();

			MediaMetadata metadata = metadataBuilder.build();

			if ( metadata != null )
				session.setMetadata(metadata);

			// Playback state is always republished after the metadata.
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

			// The position is passed in so updatePosition can publish a newer value than the
			// stored field.
			builder.setState((isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED), playerPosition, getPlaybackRate());
			builder.setActions(getActions());
			builder.addCustomAction("com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP", "Loop", getLoopMode());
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
			togglePlayback();
		}

		public void updateVolumeRouting()
		{
			if ( session == null )
				return;

			boolean existing = (volumeProvider != null);

			// With RemoteVolume off, the session plays locally on STREAM_MUSIC. If a remote
			// provider existed, its level is pushed back to the stream so switching over keeps the
			// volume.
			if ( !NeutronMP.getBooleanSetting("RemoteVolume") )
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
					applyVolumeLevel(NeutronMPService.this, getStreamType(NeutronMPService.this));

				return;
			}

			// Once created, the provider is kept, so repeated calls do not reset its level.
			if ( volumeProvider != null )
				return;

			// Converts from the 0..10000 scale to the provider's 0..100 range. For example, 7500
			// gives 75.
			int currentVolume = (getStreamType(NeutronMPService.this) * 100) / 10000;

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

			// Art is only added while the event queue is active.
			if ( !getEventQueue(NeutronMPService.this).isActive() )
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

			// The errorCode field is published as the user star rating.
			Rating rating = Rating.newStarRating(Rating.RATING_5_STARS, errorCode);
			if ( rating != null )
				metadataBuilder.putRating(MediaMetadata.METADATA_KEY_USER_RATING, rating);
		}

		public void updateTextMetadata()
		{
			if ( metadataBuilder == null )
				return;

			// The media id is lastPosition as a decimal string.
			metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, Long.toString(lastPosition));
			metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, sourceId);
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
			return isPlaying() ? 3067L : 3068L;
		}

		public boolean ensureSession()
		{
			// Idempotent: an existing session is returned as is.
			if ( session != null )
				return true;

			Context context = NeutronMPService.this.getApplicationContext();

			session = new MediaSession(context, NeutronMPService.class.getSimpleName());

			if ( session == null )
				return false;

			ratingEnabled = getEventQueue(NeutronMPService.this).handlesMediaButtons();

			// Media buttons are claimed only when the event queue handles them. Transport controls
			// are always claimed.
			session.setFlags((ratingEnabled ? MediaSession.FLAG_HANDLES_MEDIA_BUTTONS : 0) |
					MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
			session.setCallback(new SessionCallback());

			if ( ratingEnabled )
			{
				Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				mediaButtonIntent.setComponent(new ComponentName(context, NeutronMPMediaButtonHandler.class));

				// If no PendingIntent is available, the half-configured session is released and
				// false is returned.
				PendingIntent pending = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);

				if ( pending != null )
					session.setMediaButtonReceiver(pending);
				else
				{
					deactivate(true);
					return false;
				}
			}

			session.setSessionActivity(buildSessionIntent(null, PendingIntent.FLAG_UPDATE_CURRENT));

			if ( NeutronMP.isApi22OrLater() )
				configureRatingType();

			// The session is activated before volume routing so that setPlaybackToLocal or
			// setPlaybackToRemote applies to a live session.
			session.setActive(true);

			updateVolumeRouting();

			return true;
		}

		public MediaSession.Token getSessionToken()
		{
			if ( session == null )
				return null;

			return ( session.getSessionToken() );
		}

		public boolean isRatingEnabled()
		{
			return ratingEnabled;
		}

		public void onPlaybackToggled(boolean with, boolean callba)
		{
			if( with )
				togglePlayback();
			else if ( callba )
				publishPlaybackState();
		}
	}

	public class NetworkMonitor
	{
        public boolean connected = false;

		public NetworkMonitor(Context context)
		{
			refresh(context, true);
		}

		public void refresh(Context context, boolean doit)
		{
			boolean wifiOn = NeutronMP.isWifiConnected(context);

            // doit forces a post even when the state is unchanged. The constructor uses it to
            // publish the initial Wi-Fi state.
            if(doit || connected != wifiOn)
            {
				connected = wifiOn;

				if ( wifiOn )
					postWifiState(true);
				else
					postWifiState(false);
			}
		}
    }

    public class PowerBroadcastHandler extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ( intent == null )
                return;

            String action = intent.getAction();

            if ( action == null)
                return;

            if ( action.equals(Intent.ACTION_POWER_CONNECTED) )
                onExternalPower(true);
            else if ( action.equals(Intent.ACTION_POWER_DISCONNECTED) )
                onExternalPower(false);
        }
    }

	public class RebootShutdownBroadcastHandler extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String message = "detected: " + intent.getAction() + ", stopping self...";

			NeutronMPCore activeCore = getActiveCore();
			if ( activeCore != null)
				activeCore.shutdown(true);
			else
				stopWithReason(4);
		}
	}

	public class SettingsObserver extends ContentObserver
	{
		public SettingsObserver(Handler handler)
		{
			super(handler);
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

			if ( isSettingsChangeIgnored(NeutronMPService.this) )
				return;

			// Debounces bursts of changes. Any pending message 46 is dropped, so only one is
			// handled, 250 ms after the last change.
			serviceHandler.removeMessages(46);
			serviceHandler.sendEmptyMessageDelayed(46, 250);

			return;
		}
	}

	public static class PlaybackTime
	{
		public int hours;
		public int minutes;
		public int seconds;
		public int totalHours;
		public int totalMinutes;
		public int totalSeconds;
		public int trackNumber;
		public long startTime;
		public long endTime;
	}

	public static class Artwork
	{
		public String key;
		public byte [] imageBytes;
	}

    public class LocalBinder extends Binder {
        public NeutronMPService getService() {
            return NeutronMPService.this;
        }
    }

    public class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            handleServiceMessage(NeutronMPService.this, message);
        }
    }

	public static class PlaybackFlags
	{
		public boolean enabled;
		public boolean active;
		public long startedAt;
		public long duration;
	}

    public class UriQueue {
        public final ArrayList<Uri> uris = StorageUtil.getExternalMusicDirs(NeutronMPService.this);
        /**
         * The directory list and iterator are fixed at construction. Each playNext adds one entry,
         * and every call after the list runs out calls onQueueFinished again.
         */
        public final Iterator<Uri> iterator = uris.iterator();

        public void playNext() {
            if (!iterator.hasNext()) {
                onQueueFinished();
                return;
            }

            StorageUtil.addIfAbsent(NeutronMPService.this, iterator.next());
        }
    }

    public class EmptyListener implements MediaCallback
    {
    }

	public static class TrackInfo
	{
		public String title;
		public String artist;
		public String album;
	}
}
