/*
 * Holds layout resource ids as public static ints. The notification builders pass
 * notification_full and notification_large to RemoteViews.
 */
package unnamed;

public abstract class LayoutIds
{
	/**
	 * Fields are not final, so any code may reassign them and later readers get the new value.
	 * Values step by one in declaration order, and Java does not reject duplicates.
	 */
	public static int blank = 2131099648;
	public static int main = 2131099649;
	public static int notification = 2131099650;
	public static int notification_full = 2131099651;
	public static int notification_large = 2131099652;
	public static int widget_item__controls = 2131099653;
	public static int widget_item__controls_mode = 2131099654;
	public static int widget_item__icon_large = 2131099655;
	public static int widget_item__icon_notification = 2131099656;
	public static int widget_item__icon_small = 2131099657;
	public static int widget_item__metadata_large = 2131099658;
	public static int widget_item__text_sub_0 = 2131099659;
	public static int widget_item__text_sub_1 = 2131099660;
	public static int widget_item__text_title = 2131099661;
	public static int widget_maxi = 2131099662;
	public static int widget_maxi_display = 2131099663;
	public static int widget_mini = 2131099664;
	public static int widget_mini_ctrl = 2131099665;
	public static int widget_mini_display = 2131099666;
}
