// Stand-in for the Windows root certificate store: the JDK offers KeyStore type "Windows-ROOT" only
// on Windows. This one reads this machine's trusted certificates instead.
package windows;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The trusted certificates of this machine, as certificate entries: read on load from the file that
 * {@code javax.net.ssl.trustStore} names (with {@code javax.net.ssl.trustStorePassword}, if set),
 * or else from the running JDK's {@code lib/security/cacerts}. Like the Windows store, it holds no
 * keys and the stream passed to load is not read.
 */
public class WindowsRootKeyStore extends KeyStoreSpi {

    private final Map<String, Certificate> m_Certificates = new LinkedHashMap<>();

    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        // The trusted certificates come from the trustStore file or the JDK's cacerts file, unlike
        // the JDK's Windows-ROOT store on Windows, which reads the operating system's root store.
        String path = System.getProperty("javax.net.ssl.trustStore",
                Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString());
        String storePassword = System.getProperty("javax.net.ssl.trustStorePassword");
        try (InputStream in = new FileInputStream(path)) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(in, storePassword == null ? null : storePassword.toCharArray());
            m_Certificates.clear();
            for (String alias : Collections.list(store.aliases())) {
                m_Certificates.put(alias, store.getCertificate(alias));
            }
        } catch (KeyStoreException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return m_Certificates.get(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Certificate> entry : m_Certificates.entrySet()) {
            if (entry.getValue().equals(cert)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(m_Certificates.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return m_Certificates.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return m_Certificates.size();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return m_Certificates.containsKey(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        // Here an entry is kept only in memory, whereas the Windows-ROOT store on Windows adds it
        // to the system store.
        m_Certificates.put(alias, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) {
        m_Certificates.remove(alias);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("the root store holds no keys");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("the root store holds no keys");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("the root store is kept by the system");
    }
}
