/*
 * Holds string resource ids as public static int fields, one field per resource name.
 */
package unnamed;

public abstract class StringIds
{
	/**
	 * None of these fields is final. An assignment anywhere changes the id that every later reader
	 * sees, and the compiler does not inline the values into callers as it would for final
	 * constants. Values run one apart in declaration order. Java does not reject two fields
	 * holding the same number, so a new entry needs a value no other field here uses.
	 */
	public static int app_description = 2131296256;
	public static int app_id = 2131296257;
	public static int app_name = 2131296258;
	public static int cancel = 2131296259;
	public static int fail_assets = 2131296260;
	public static int fail_core = 2131296261;
	public static int fail_file = 2131296262;
	public static int fail_format = 2131296263;
	public static int fail_service = 2131296264;
	public static int fail_sys_error = 2131296265;
	public static int handler_button = 2131296266;
	public static int handler_rpc = 2131296267;
	public static int handler_usb = 2131296268;
	public static int label_idle = 2131296269;
	public static int label_ongoing_task = 2131296270;
	public static int label_play = 2131296271;
	public static int label_search = 2131296272;
	public static int label_working_now = 2131296273;
	public static int msg_record_permission_fail = 2131296274;
	public static int msg_ringtone_fail = 2131296275;
	public static int none = 2131296276;
	public static int ok = 2131296277;
	public static int privacy_policy_dialog_title = 2131296278;
	public static int service_description = 2131296279;
	public static int service_name = 2131296280;
	public static int splash_init = 2131296281;
	public static int time_zero = 2131296282;
	public static int time_zero_pl = 2131296283;
	public static int widget_controls_4x1 = 2131296284;
	public static int widget_display_4x1 = 2131296285;
	public static int widget_display_4x3 = 2131296286;
	public static int widget_maxi_4x4 = 2131296287;
	public static int widget_mini_4x1 = 2131296288;
}
