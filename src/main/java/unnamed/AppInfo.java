/*
 * Holds app-wide names and a port as static fields; initNames replaces both names with string
 * resources, so it needs a Context.
 */
package unnamed;

import android.content.Context;

public abstract class AppInfo {
    public static String packageName = "com.ralbenex.mp";
    public static String appName = "Example Player";
    public static String serviceName = "Example Player";
    public static int port = 7612;

    public static void initNames(Context context) {
        serviceName = context.getString(StringIds.service_name);
        appName = context.getString(StringIds.app_name);
    }
}
