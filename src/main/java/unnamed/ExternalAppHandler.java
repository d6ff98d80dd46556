/*
 * Contract between the service and an outside player: the service drives it, and the handler
 * answers only through the two boolean results.
 */
package unnamed;

import com.ralbenex.mp.NeutronMPService;

/**
 * An outside app that plays for the service (NeutronMPService.dispatcher). isEnabled tells whether
 * it is still in use; bind hands it the service's callback; canHandle asks whether it takes over
 * the current media; initAsync starts it again in the background when the service lets it go.
 */
public interface ExternalAppHandler {

	boolean isEnabled();

	void initAsync();

	void bind(MediaCallback callback);

	boolean canHandle(NeutronMPService service, MediaCallback callback);
}
