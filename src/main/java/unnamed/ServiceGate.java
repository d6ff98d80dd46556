/*
 * Passes a display mode from the service on to the engine activity it currently holds, and does
 * nothing without a service, a non-negative mode or an active core.
 */
package unnamed;

import com.ralbenex.mp.NeutronMPCore;
import com.ralbenex.mp.NeutronMPService;

/**
 * Applies the service's display mode (ServiceSettings.getServiceMode, the ForceDisplayMode
 * setting) to the launcher activity when one is bound, as the engine's own forced display mode
 * request does (NeutronMP.onForceDisplayMode). -1 (unset) changes nothing; with no activity the
 * mode is applied when the activity next reads it from the settings.
 */
public abstract class ServiceGate {

	public static void apply(NeutronMPService service, int mode) {
		if (service == null || mode < 0)
			return;
		NeutronMPCore core = service.getActiveCore();
		// A null core means no activity is bound, and the request is simply not posted.
		if (core != null)
			core.postOrientationRequest(mode);
	}
}
