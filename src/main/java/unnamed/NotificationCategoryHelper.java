/*
 * Writes the given string straight into a Notification's public category field.
 */
package unnamed;

import android.app.Notification;

public abstract class NotificationCategoryHelper {

    public static void setCategory(Notification notification, String category) {
        notification.category = category;
    }

}
