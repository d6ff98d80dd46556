/*
 * Builds a notification's expanded view from the notification_large layout, with title, artist and
 * album in separate views. Unlike FullNotification, it leaves the collapsed view alone. It clears
 * the high-priority flag bit and sets maximum priority through a helper instead. It then styles
 * the views with the same scheme, plus a tinted cancel button.
 */
package unnamed;

import android.app.Notification;
import android.widget.RemoteViews;

import com.ralbenex.mp.NeutronMPService;
import com.ralbenex.player.NotificationHelper;

public abstract class LargeNotification
{
	public static Notification buildLarge(NeutronMPService service, Notification base)
	{
		RemoteViews remoteViews = new RemoteViews(service.getPackageName(), LayoutIds.notification_large);
		remoteViews.setTextViewText(ViewIds.notification_large__title, service.getTrackLabel());
		remoteViews.setTextViewText(ViewIds.notification_large__artist, service.artist);
		remoteViews.setTextViewText(ViewIds.notification_large__album, service.album);

		NotificationHelper.bindNotificationIcon(remoteViews, service);
		WidgetUpdater.applyClickIntents(remoteViews, service, false, service, true, true, true);

		// Clearing the bit undoes what FullNotification.buildFull sets, so a base that went
		// through there first does not keep it.
		base.flags &= ~Notification.FLAG_HIGH_PRIORITY;

		NotificationPriorityHelper.setPriority(base, Notification.PRIORITY_MAX);
		BigViewSetter.setBigContentView(base, remoteViews);

		// Styling after attaching still reaches the notification, because bigContentView now holds
		// this same RemoteViews object.
		applyStyle(service, remoteViews);

		return base;
	}

	static public void applyStyle(NeutronMPService service, RemoteViews view)
	{
		ThemeColors.sampleColors(service);

		// Sizes are in sp, since ThemeColors divides the sampled pixel sizes by scaled density.
		// The title gets its own size, while album and artist share the body size.
		view.setFloat(ViewIds.notification_large__title, "setTextSize", ThemeColors.titleTextSize);
		view.setFloat(ViewIds.notification_large__album, "setTextSize", ThemeColors.textSize);
		view.setFloat(ViewIds.notification_large__artist, "setTextSize", ThemeColors.textSize);

		view.setInt(ViewIds.notification_large__frame, "setBackgroundColor", service.backgroundColor);

		view.setTextColor(ViewIds.notification_large__title, service.textColor);
		view.setTextColor(ViewIds.notification_large__album, service.textColor);
		view.setTextColor(ViewIds.notification_large__artist, service.textColor);

		view.setInt(ViewIds.notification_large__title, "setBackgroundColor", service.shadowColor);
		view.setInt(ViewIds.notification_large__album, "setBackgroundColor", service.shadowColor);
		view.setInt(ViewIds.notification_large__artist, "setBackgroundColor", service.shadowColor);

		// Only the cancel button is tinted here, using accentColor.
		view.setInt(ViewIds.notification_large__button_cancel, "setColorFilter", service.accentColor);

		WidgetUpdater.applyColorFilters(view, service, false);
	}
}
