/*
 * Holds view resource ids as public static ints. The notification builders use the
 * notification_full__ and notification_large__ entries as RemoteViews targets.
 */
package unnamed;

public abstract class ViewIds
{
	/**
	 * Fields are not final, so an assignment anywhere changes what every later reader sees, and
	 * callers read the current value at run time.
	 */
	public static int button_cancel_ntf_mstyle = 2131034112;
	public static int button_next_ntf_mstyle = 2131034113;
	public static int button_play_ntf_mstyle = 2131034114;
	public static int button_prev_ntf_mstyle = 2131034115;
	public static int button_stop_ntf_mstyle = 2131034116;
	public static int layout_splash__logo = 2131034117;
	public static int layout_splash__main = 2131034118;
	public static int layout_splash__progress = 2131034119;
	public static int layout_splash__progress_layer = 2131034120;
	public static int layout_splash__progress_text = 2131034121;
	public static int notification__artist_album = 2131034122;
	public static int notification__frame = 2131034123;
	public static int notification__icon = 2131034124;
	public static int notification__icon_frame = 2131034125;
	public static int notification__info_frame = 2131034126;
	public static int notification__title = 2131034127;
	/**
	 * FullNotification sets the text, sizes, colors and backgrounds of title and artist_album by
	 * these ids, and paints frame with the service background color. These ids must name views
	 * inside LayoutIds.notification_full for those actions to act on anything.
	 */
	public static int notification_full__artist_album = 2131034128;
	public static int notification_full__frame = 2131034129;
	public static int notification_full__info_frame = 2131034130;
	public static int notification_full__title = 2131034131;
	/**
	 * LargeNotification styles album, artist, title and frame the same way, and applies
	 * setColorFilter with the accent color to button_cancel. All five must exist in
	 * LayoutIds.notification_large.
	 */
	public static int notification_large__album = 2131034132;
	public static int notification_large__artist = 2131034133;
	public static int notification_large__button_cancel = 2131034134;
	public static int notification_large__frame = 2131034135;
	public static int notification_large__title = 2131034136;
	/**
	 * Values step by one in declaration order. Duplicates are not rejected, so give a new entry a
	 * number that no other field here holds.
	 */
	public static int widget__button_next = 2131034137;
	public static int widget__button_pbmode = 2131034138;
	public static int widget__button_play = 2131034139;
	public static int widget__button_pnext = 2131034140;
	public static int widget__button_pprev = 2131034141;
	public static int widget__button_prev = 2131034142;
	public static int widget__button_record = 2131034143;
	public static int widget__button_shuffle = 2131034144;
	public static int widget__button_stop = 2131034145;
	public static int widget__button_stop_full = 2131034146;
	public static int widget__controls_frame = 2131034147;
	public static int widget__controls_layout_top = 2131034148;
	public static int widget__icon = 2131034149;
	public static int widget__icon_frame = 2131034150;
	public static int widget__large_album = 2131034151;
	public static int widget__large_artist = 2131034152;
	public static int widget__large_metadata_layout = 2131034153;
	public static int widget__large_progress = 2131034154;
	public static int widget__large_progress_bar = 2131034155;
	public static int widget__large_progress_time = 2131034156;
	public static int widget__large_title = 2131034157;
	public static int widget__layout_top = 2131034158;
	public static int widget__text_sub_0 = 2131034159;
	public static int widget__text_sub_0_frame = 2131034160;
	public static int widget__text_sub_1 = 2131034161;
	public static int widget__text_sub_1_frame = 2131034162;
	public static int widget__text_title = 2131034163;
	public static int widget__text_title_frame = 2131034164;
	public static int widget_mini__info_frame = 2131034165;
	public static int widget_mini__progress_bar = 2131034166;
	public static int widget_mini_dspl__info_frame = 2131034167;
	public static int widget_mini_dspl__progress_bar = 2131034168;
	public static int widget_mini_dspl__progress_time = 2131034169;
}
