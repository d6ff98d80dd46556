/*
 * Writes a given visibility value straight into a notification's visibility field.
 */
package unnamed;

import android.app.Notification;

public abstract class VisibilitySetter
{
	public static void setVisibility(Notification notification, int visibility)
	{
		notification.visibility = visibility;
	}
}
