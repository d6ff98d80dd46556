package unnamed;

/**
 * What the service hands an ExternalAppHandler when it binds it or asks whether it can handle the
 * current media (NeutronMPService.EmptyListener, or an anonymous one). It declares no calls: the
 * service only marks itself as the party the handler works for.
 */
public interface MediaCallback {
}
