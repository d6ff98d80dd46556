/*
 * Lets a component be attached to a NeutronMPService and later destroyed.
 */
package unnamed;

import com.ralbenex.mp.NeutronMPService;

public interface ServiceLifecycle {

    void attach(NeutronMPService service);
    void destroy();

}
