/*
 * Holds integer IDs for drawable images, one static field per name, covering a banner, playback
 * buttons, icons, logos, notification, progress, shortcut and widget images. The values run
 * consecutively from 0x7f040000 to 0x7f040045, in the same alphabetical order as the names. The
 * fields are mutable statics, so code that writes one changes the value seen by every reader.
 */
package unnamed;

public abstract class DrawableIds {

  /**
   * Single banner image at the first value.
   */
  public static int banner = 0x7f040000;
  /**
   * Cancel, next, play, prev and stop buttons each come as a plain state pair, or with a focused
   * variant, plus _ntf and _ntf_mstyle entries. Record and stop_full appear only in the _mstyle
   * form.
   */
  public static int button_cancel_ntf = 0x7f040001;
  public static int button_cancel_ntf_mstyle = 0x7f040002;
  public static int button_cancel_off = 0x7f040003;
  public static int button_cancel_on = 0x7f040004;
  /**
   * Flat loop and shuffle images, as off/on pairs.
   */
  public static int button_flat_loop_off = 0x7f040005;
  public static int button_flat_loop_on = 0x7f040006;
  public static int button_flat_shuffle_off = 0x7f040007;
  public static int button_flat_shuffle_on = 0x7f040008;
  /**
   * Entries with the button_ms_flat_ prefix, from 0x7f040009 to 0x7f040012, cover loop, shuffle
   * and play-order states.
   */
  public static int button_ms_flat_loop = 0x7f040009;
  public static int button_ms_flat_loop_ab = 0x7f04000a;
  public static int button_ms_flat_loop_off = 0x7f04000b;
  public static int button_ms_flat_loop_single = 0x7f04000c;
  public static int button_ms_flat_plist_once = 0x7f04000d;
  public static int button_ms_flat_sequential = 0x7f04000e;
  public static int button_ms_flat_shuffle = 0x7f04000f;
  public static int button_ms_flat_shuffle_off = 0x7f040010;
  public static int button_ms_flat_single = 0x7f040011;
  public static int button_ms_flat_single_next = 0x7f040012;
  public static int button_next_ntf = 0x7f040013;
  public static int button_next_ntf_mstyle = 0x7f040014;
  public static int button_next_off = 0x7f040015;
  public static int button_next_on = 0x7f040016;
  public static int button_play_ntf = 0x7f040017;
  public static int button_play_ntf_mstyle = 0x7f040018;
  public static int button_play_on = 0x7f040019;
  public static int button_play_on_focused = 0x7f04001a;
  /**
   * The pnext and pprev buttons have off/on pairs only, with no notification variants.
   */
  public static int button_pnext_off = 0x7f04001b;
  public static int button_pnext_on = 0x7f04001c;
  public static int button_pprev_off = 0x7f04001d;
  public static int button_pprev_on = 0x7f04001e;
  public static int button_prev_ntf = 0x7f04001f;
  public static int button_prev_ntf_mstyle = 0x7f040020;
  public static int button_prev_off = 0x7f040021;
  public static int button_prev_on = 0x7f040022;
  public static int button_record_ntf_mstyle = 0x7f040023;
  public static int button_stop_full_ntf_mstyle = 0x7f040024;
  public static int button_stop_full_on = 0x7f040025;
  public static int button_stop_ntf = 0x7f040026;
  public static int button_stop_ntf_mstyle = 0x7f040027;
  public static int button_stop_on = 0x7f040028;
  public static int button_stop_on_focused = 0x7f040029;
  /**
   * Icons and logos, from 0x7f04002a to 0x7f04002f.
   */
  public static int icon = 0x7f04002a;
  public static int icon_search = 0x7f04002b;
  public static int icon_timer_wake = 0x7f04002c;
  public static int logo = 0x7f04002d;
  public static int logo_100x100 = 0x7f04002e;
  public static int logo_ms = 0x7f04002f;
  /**
   * Notification, progress bar and shortcut images, from 0x7f040030 to 0x7f040036.
   */
  public static int notification_play = 0x7f040030;
  public static int notification_record = 0x7f040031;
  public static int progress_horizontal = 0x7f040032;
  public static int progress_horizontal_dark = 0x7f040033;
  public static int shortcut_play = 0x7f040034;
  public static int shortcut_record = 0x7f040035;
  public static int shortcut_search = 0x7f040036;
  /**
   * Widget images fill the rest of the range. The widget_mini_ctrl_button_ entries repeat the
   * control set for the mini widget, ending at 0x7f040045.
   */
  public static int widget_maxi = 0x7f040037;
  public static int widget_maxi_display = 0x7f040038;
  public static int widget_mini = 0x7f040039;
  public static int widget_mini_ctrl = 0x7f04003a;
  public static int widget_mini_ctrl_button_cancel = 0x7f04003b;
  public static int widget_mini_ctrl_button_next = 0x7f04003c;
  public static int widget_mini_ctrl_button_play = 0x7f04003d;
  public static int widget_mini_ctrl_button_pnext = 0x7f04003e;
  public static int widget_mini_ctrl_button_pprev = 0x7f04003f;
  public static int widget_mini_ctrl_button_prev = 0x7f040040;
  public static int widget_mini_ctrl_button_record = 0x7f040041;
  public static int widget_mini_ctrl_button_stop = 0x7f040042;
  public static int widget_mini_ctrl_button_stop_full = 0x7f040043;
  public static int widget_mini_ctrl_button_stop_rec_full = 0x7f040044;
  public static int widget_mini_display = 0x7f040045;
  
}
