/*
 * Exposes the ServiceLifecycle object that an implementing class holds.
 */
package unnamed;

public interface LifecycleProvider {

    ServiceLifecycle getLifecycle();

}
