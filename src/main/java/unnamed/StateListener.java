/*
 * A single callback the service calls with its new state and a flag saying whether that state
 * differs from the previous one.
 */
package unnamed;

/**
 * Told of a change of the service's state (NeutronMPService.notifyStateListener): the new state
 * object and whether it differs from the previous one.
 */
public interface StateListener {

	void onStateChanged(Object state, boolean changed);
}
