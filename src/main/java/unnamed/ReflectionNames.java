/*
 * A single static accessor for a method name, with no state of its own.
 */
package unnamed;

/**
 * Names the code looks up by reflection and keeps hidden. methodName is the Context method that
 * NeutronMPService.findContextMethod searches for; it is not handed out here, so it returns null
 * and no method matches (contextMethod stays null, the caller's fallback).
 */
public abstract class ReflectionNames {

	public static String methodName() {
		return null;
	}
}
