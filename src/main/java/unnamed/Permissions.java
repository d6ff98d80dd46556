/*
 * Holds a single static accessor for a permission name and no state.
 */
package unnamed;

/**
 * The permission NeutronMPService.hasRequiredPermission checks. It is the hidden name that
 * NeutronMP.hasRequiredPermission reads through AssetInstaller.decodeTableF; it is not handed out
 * here, so required returns null and the check counts as not granted.
 */
public abstract class Permissions {

	public static String required() {
		return null;
	}
}
