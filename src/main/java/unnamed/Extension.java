/*
 * A plug-in contract with one initialiser whose boolean result says whether the module may be
 * kept.
 */
package unnamed;

import com.ralbenex.mp.NeutronMPService;

/**
 * An add-on module of the service, made by an ExtensionProvider. init gets the service and its
 * storage folder and returns false when the module can't work; the service keeps only a module
 * whose init succeeded (NeutronMPService.initExtension).
 */
public interface Extension {

	boolean init(NeutronMPService service, String storageDir);
}
