/*
 * Stores the given RemoteViews as a notification's expanded big content view.
 */
package unnamed;

import android.app.Notification;
import android.widget.RemoteViews;

public abstract class BigViewSetter
{
	public static void setBigContentView(Notification base, RemoteViews views)
	{
		base.bigContentView = views;
	}
}
