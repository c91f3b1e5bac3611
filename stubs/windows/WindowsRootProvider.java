// Stand-in for the Windows root certificate store: the JDK offers KeyStore type "Windows-ROOT" only
// on Windows. This provider offers it here, backed by this machine's trusted certificates.
package windows;

import java.security.Provider;

/**
 * Offers the KeyStore type "Windows-ROOT" through {@link WindowsRootKeyStore}. Add it with
 * {@code Security.addProvider(new WindowsRootProvider())}.
 */
public class WindowsRootProvider extends Provider {

    /**
     * Not SunMSCAPI, so only lookups by type alone find this store.
     */
    public static final String NAME = "WindowsRootStandIn";

    @SuppressWarnings("deprecation")
    public WindowsRootProvider() {
        super(NAME, 1.0, "Stand-in for the Windows root certificate store");
        put("KeyStore.Windows-ROOT", WindowsRootKeyStore.class.getName());
    }
}
