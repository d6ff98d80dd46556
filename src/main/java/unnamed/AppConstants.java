/*
 * One shared integer constant; being static final, its value is compiled into callers.
 */
package unnamed;

/**
 * OFFSET is what each new service instance adds to its base notification id before it hands the
 * id to the engine (NeutronMPService.initialize, once per instance): 3486 becomes 3487.
 */
public abstract class AppConstants {

	public static final int OFFSET = 1;
}
