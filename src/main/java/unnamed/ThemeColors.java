/*
 * Discovers the text colors and sizes that the platform's default notification template uses, so
 * custom notification views can match them. sampleColors builds a throwaway notification whose
 * title and text are marker strings, then inflates its content view. loadColors walks that view
 * tree looking for the markers. Results land in static fields shared by every caller.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;
import com.ralbenex.player.NotificationHelper;

public abstract class ThemeColors
{
	/**
	 * Stays null until sampling finds the title marker or fails; sampleColors treats non-null as
	 * done.
	 */
	public static Integer titleColor;
	public static Integer textColor;

	public static float titleTextSize = 16f;
	public static float textSize = 14f;

	static
	{
		textColor = Color.WHITE;
	}

	public static boolean loadColors(NeutronMPService context, ViewGroup parentView)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

		int childCount = parentView.getChildCount();
		for(int i = 0; i< childCount; i++)
		{
			if (parentView.getChildAt(i) instanceof TextView)
			{
				TextView textView = (TextView) parentView.getChildAt(i);
				String textValue = textView.getText().toString();
				if ("COLOR_SEARCH_RECURSE_TITLE".equals(textValue))
				{
					titleColor = textView.getTextColors().getDefaultColor();
					// Converts pixels to sp: for example, 42 px at scaled density 2.625 gives 16
					// sp. That suits the setTextSize calls in the notification styles.
					titleTextSize = textView.getTextSize()/metrics.scaledDensity;
				} else
                if ("COLOR_SEARCH_RECURSE_TEXT".equals(textValue))
				{
					textColor = textView.getTextColors().getDefaultColor();
					textSize = textView.getTextSize()/metrics.scaledDensity;
				}
			} else
			if (parentView.getChildAt(i) instanceof ViewGroup)
			{
				loadColors(context, (ViewGroup)parentView.getChildAt(i));
			}
		}

		// textColor starts as white and every assignment to it in this class is non-null, so in
		// practice this result turns on titleColor.
		return (titleColor != null) && (textColor != null);
	}

	public static void sampleColors(NeutronMPService service)
	{
		// Sampling repeats until it succeeds or throws. If the title marker is missing, titleColor
		// stays null and the next call samples again.
		if (titleColor != null)
		{
			return;
		}

		try
		{
			Notification notification;

			if (NeutronMP.atLeastApi11())
			{
				notification = NotificationHelper.createBuilder(service, true)
					.setContentIntent(NeutronMP.activityOrServicePendingIntent(service, null, 0))
					.setContentTitle("COLOR_SEARCH_RECURSE_TITLE")
					.setContentText("COLOR_SEARCH_RECURSE_TEXT")
					.setSmallIcon(DrawableIds.logo_100x100)
					.setTicker("ticker text")
					.getNotification();
			} else
			{
				notification = new Notification();
				NotificationHelper.setLegacyEventInfo(notification, service, 
						"COLOR_SEARCH_RECURSE_TITLE",
						"COLOR_SEARCH_RECURSE_TEXT",
						NeutronMP.activityOrServicePendingIntent(service, null, 0));
			}

			ViewGroup parentView = new LinearLayout(service);

			RemoteViews remoteViews = notification.contentView;

			View view = remoteViews.apply(service, parentView);

			loadColors(service, (ViewGroup)view);

			parentView.removeAllViews();

		} catch(Throwable exception)
		{
			// Any failure, such as a null contentView, pins both colors to white. titleColor is
			// then non-null, so no retry follows.
			titleColor = Color.WHITE;
			textColor = Color.WHITE;
		}
	}
}
