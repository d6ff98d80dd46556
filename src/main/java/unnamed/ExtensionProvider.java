/*
 * A factory with one method that makes an Extension or returns null.
 */
package unnamed;

/**
 * Makes the service's Extension (NeutronMP.getExtensionProvider); create may return null when
 * there is none.
 */
public interface ExtensionProvider {

	Extension create();
}
