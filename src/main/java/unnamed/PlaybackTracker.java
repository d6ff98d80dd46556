/*
 * Copies the track details when a track starts and sends every later state with that copy, so the
 * service's fields matter only in onTrackStarted.
 */
package unnamed;

import android.content.Intent;

import com.ralbenex.mp.NeutronMPService;

/**
 * Tells scrobbler apps what the service plays, through the public broadcast of Simple Last.fm
 * Scrobbler ("com.adam.aslfms.notify.playstatechanged", state START 0, RESUME 1, PAUSE 2,
 * COMPLETE 3). The track last announced is kept, so the completion of a track heard to the end
 * (the service counts 90%) goes out with that track's details after the service has moved on.
 * A track without title or artist is not announced.
 */
public class PlaybackTracker {

	public static final String ACTION = "com.adam.aslfms.notify.playstatechanged";
	public static final int START = 0;
	public static final int RESUME = 1;
	public static final int PAUSE = 2;
	public static final int COMPLETE = 3;

	public String track = null;
	public String artist = null;
	public String album = null;
	public long duration = 0L;
	public int trackNumber = 0;
	/**
	 * Stays -1 until something is sent; send updates it only after its title and artist check
	 * passes.
	 */
	public int lastState = -1;

	/**
	 * A new track (or the current one, paused): it becomes the announced track.
	 */
	public void onTrackStarted(NeutronMPService service, boolean paused) {
		track = service.currentTitle;
		artist = service.artist;
		album = service.album;
		duration = service.duration;
		trackNumber = service.trackNumber;
		// A track that starts paused is announced as PAUSE, not START.
		send(service, paused ? PAUSE : START);
	}

	/**
	 * The announced track was heard to the end.
	 */
	public void onTrackPlayed(NeutronMPService service) {
		send(service, COMPLETE);
	}

	/**
	 * The state changed without a new track and not to paused: playing again, or stopped.
	 */
	public void onStateChanged(NeutronMPService service) {
		// Announces the stored track, not the service's current fields.
		send(service, service.isPlaying() ? RESUME : PAUSE);
	}

	/**
	 * The service lets the tracker go: a track still announced as playing is paused.
	 */
	public void detach(NeutronMPService service) {
		// Only a track last announced as playing is closed; one already paused or completed gets
		// no extra broadcast.
		if (lastState == START || lastState == RESUME)
			send(service, PAUSE);
		track = null;
		artist = null;
		album = null;
		lastState = -1;
	}

	public void send(NeutronMPService service, int state) {
		// When title or artist is empty nothing is sent, and lastState stays as it was.
		if (track == null || track.length() == 0 || artist == null || artist.length() == 0)
			return;
		Intent intent = new Intent(ACTION);
		intent.putExtra("app-name", service.getApplicationInfo().loadLabel(service.getPackageManager()).toString());
		intent.putExtra("app-package", service.getPackageName());
		intent.putExtra("state", state);
		intent.putExtra("track", track);
		intent.putExtra("artist", artist);
		if (album != null && album.length() != 0)
			intent.putExtra("album", album);
		// Duration is divided by 1000 and truncated to int: 245900 becomes 245.
		intent.putExtra("duration", (int) (duration / 1000L));
		// Zero or negative track numbers are left out.
		if (trackNumber > 0)
			intent.putExtra("track-number", trackNumber);
		try {
			service.sendBroadcast(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Set even when sendBroadcast threw, since the exception is caught above.
		lastState = state;
	}
}
