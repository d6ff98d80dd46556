/*
 * Writes the given value straight into a Notification's public priority field.
 */
package unnamed;

import android.app.Notification;

public abstract class NotificationPriorityHelper {

    public static void setPriority(Notification notification, int priority) {
        notification.priority = priority;
    }

}
