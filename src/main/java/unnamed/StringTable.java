/*
 * A stateless holder of two static lookups: neither takes input, and both give the same result on
 * every call.
 */
package unnamed;

/**
 * Strings the code keeps hidden: the secure-settings key of the device identity and the digest
 * algorithm that hashes it (NeutronMPService.getDeviceId). They are not handed out here; each
 * member returns null and the caller's fallback takes over (no secure id is read, and the id is
 * returned unhashed).
 */
public abstract class StringTable {

	public static String secureIdKey() {
		return null;
	}

	public static String digestAlgorithm() {
		return null;
	}
}
