package unnamed;

/**
 * Type of the service's playerHelper field, which starts null and is never set or read; the
 * service uses no member of it, so it has none.
 */
public class PlayerHelper {
}
