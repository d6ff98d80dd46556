/*
 * Holds a single resource id, silence, as a reassignable public static int.
 */
package unnamed;

public abstract class SoundRes
{
	public static int silence = 2131230720;
}
