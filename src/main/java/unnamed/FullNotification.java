/*
 * Builds a notification's collapsed content view from the notification_full layout and styles it.
 * buildFull fills in the track text and the icon, wires the click intents, marks the notification
 * high priority and attaches the view. applyStyle then takes text sizes from ThemeColors and
 * colors from the service.
 */
package unnamed;

import android.app.Notification;
import android.widget.RemoteViews;

import com.ralbenex.mp.NeutronMPService;
import com.ralbenex.player.NotificationHelper;

public abstract class FullNotification
{
	public static Notification buildFull(NeutronMPService service, Notification base)
	{
		RemoteViews view = new RemoteViews(service.getPackageName(), LayoutIds.notification_full);

		view.setTextViewText(ViewIds.notification_full__title, service.getTrackLabel());
        view.setTextViewText(ViewIds.notification_full__artist_album, service.getArtistAlbumLabel());

        NotificationHelper.bindNotificationIcon(view, service);
		WidgetUpdater.applyClickIntents(view, service, false, service, true, false, true);

		// Sets only the high-priority bit, so any other flags already on base are kept.
		base.flags |= Notification.FLAG_HIGH_PRIORITY;
		base.contentView = view;

		// Runs after the view is attached. base.contentView refers to this same RemoteViews
		// object, so the style actions still reach it.
		applyStyle(service, view);

		return base;
	}

	public static void applyStyle(NeutronMPService service, RemoteViews view)
	{
		ThemeColors.sampleColors(service);

		view.setFloat(ViewIds.notification_full__title, "setTextSize", ThemeColors.titleTextSize);
		view.setFloat(ViewIds.notification_full__artist_album, "setTextSize", ThemeColors.textSize);

		view.setInt(ViewIds.notification_full__frame, "setBackgroundColor", service.backgroundColor);

		view.setTextColor(ViewIds.notification_full__title, service.textColor);
		view.setTextColor(ViewIds.notification_full__artist_album, service.textColor);

		view.setInt(ViewIds.notification_full__title, "setBackgroundColor", service.shadowColor);
		view.setInt(ViewIds.notification_full__artist_album, "setBackgroundColor", service.shadowColor);

		WidgetUpdater.applyColorFilters(view, service, false);
	}

}
