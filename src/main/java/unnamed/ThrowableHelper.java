/*
 * Calls Throwable.addSuppressed through reflection. Any failure, including the method not being
 * found, is ignored.
 */
package unnamed;

public abstract class ThrowableHelper {

    public static void addSuppressed(Throwable target, Throwable suppressed) {
        try {
            Throwable.class
                    .getDeclaredMethod("addSuppressed", new Class[]{Throwable.class})
                    .invoke(target, new Object[]{suppressed});
        } catch (Exception t) {
        }
    }

}
