/*
 * Builds the player's custom notification view from the service's track and artist/album labels,
 * then colors and sizes it from theme values. buildNotification fills a RemoteViews from the
 * notification layout, lets NotificationHelper set the icon, and marks the notification high
 * priority on API 11 and later. It attaches the view and then calls applyStyle.
 */
package unnamed;

import android.app.Notification;
import android.widget.RemoteViews;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;
import com.ralbenex.player.NotificationHelper;

public abstract class NotificationFactory {
  
  public static void applyStyle(NeutronMPService service, RemoteViews notificationView)
  {
    // ThemeColors is refreshed from the service before its text sizes are read. The colors come
    // from fields on the service.
    ThemeColors.sampleColors(service);
    notificationView.setFloat(ViewIds.notification__title, "setTextSize",
        ThemeColors.titleTextSize);
    notificationView.setFloat(ViewIds.notification__artist_album, "setTextSize",
        ThemeColors.textSize);
    notificationView.setInt(ViewIds.notification__frame, "setBackgroundColor",
        service.backgroundColor);
    notificationView.setTextColor(ViewIds.notification__title,
        service.textColor);
    notificationView.setTextColor(ViewIds.notification__artist_album,
        service.textColor);
    // The title and artist lines take shadowColor as their own background, on top of the frame's
    // backgroundColor.
    notificationView.setInt(ViewIds.notification__title, "setBackgroundColor",
        service.shadowColor);
    notificationView.setInt(ViewIds.notification__artist_album,
        "setBackgroundColor", service.shadowColor);
  }

  public static Notification buildNotification(NeutronMPService service, Notification notification)
  {
    RemoteViews view = new RemoteViews(service.getPackageName(), LayoutIds.notification);
    view.setTextViewText(ViewIds.notification__title, service.getTrackLabel());
    view.setTextViewText(ViewIds.notification__artist_album, 
        service.getArtistAlbumLabel());
    NotificationHelper.bindNotificationIcon(view, service);
    if (NeutronMP.atLeastApi11())
      notification.flags |= Notification.FLAG_HIGH_PRIORITY;
    notification.contentView = view;
    // Styling after attachment still reaches the notification, because contentView holds this same
    // RemoteViews object.
    applyStyle(service, view);
    return notification;
  }
}
