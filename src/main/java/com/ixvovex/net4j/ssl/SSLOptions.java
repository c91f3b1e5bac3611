/*
 * Holds keystore and CRL settings that travel as a single 'Key = value; ...' string. fromString
 * turns the text into a map and the constructor fills in defaults. serializeToString writes all
 * five keys back in a fixed order that fromString reads again.
 */
package com.ixvovex.net4j.ssl;

import java.util.HashMap;

public class SSLOptions {

    public static final String DEFAULT_TYPE = "PKCS12";

    private static final String KEYSTORE_FILE_KEY = "KeystoreFile";
    private static final String KEYSTORE_TYPE_KEY = "KeystoreType";
    private static final String KEYSTORE_PASSWORD_KEY = "KeystorePassword";
    private static final String KEYMANAGER_PASSWORD_KEY = "KeyManagerPassword";
    private static final String CRLFILE_KEY = "CRLFile"; //certificate revocation list

    private final String keystoreFile;
    private final String keystoreType;
    private final String keystorePassword;
    private final String keyManagerPassword;
    private final String CRLFile;

    /**
     * Pairs are split on ';' and then on '='. A pair without exactly one '=', or with an empty key
     * or value, is dropped. Keys are case-sensitive, unknown keys are ignored, and a repeated key
     * keeps its last value. For example, 'KeystoreType = JKS; CRLFile=' yields type JKS and an
     * empty CRL file, and a null string gives all defaults.
     */
    public static SSLOptions fromString(String options) {
        HashMap<String, String> values = new HashMap<>();
        if (options != null) {
            // this is an "attribute = value; ..." string
            String[] keyValues = options.split("\\;");
            for (String keyValue : keyValues) {
                // Splitting 'a=' gives one element, because trailing empty strings are removed, so
                // it fails the length check.
                String[] kv = keyValue.split("\\=");
                if (kv.length == 2) {
                    String key = kv[0].trim();
                    String value = kv[1].trim();
                    if (!key.isEmpty() && !value.isEmpty()) {
                        values.put(key, value);
                    }
                }
            }
        }
        return new SSLOptions(
            values.get(KEYSTORE_FILE_KEY),
            values.get(KEYSTORE_TYPE_KEY),
            values.get(KEYSTORE_PASSWORD_KEY),
            values.get(KEYMANAGER_PASSWORD_KEY),
            values.get(CRLFILE_KEY)
        );
    }

    /**
     * Every null becomes an empty string, so the getters never return null. For the keystore type
     * an empty string also counts as missing and falls back to PKCS12.
     */
    public SSLOptions(String keystoreFile, String keystoreType, String keystorePassword, String keyManagerPassword, String CRLFile) {
        if (keystoreFile == null) {
            this.keystoreFile = "";
        }
        else {
            this.keystoreFile = keystoreFile;
        }
        if (keystoreType == null || keystoreType.isEmpty()) {
            this.keystoreType = DEFAULT_TYPE;
        }
        else {
            this.keystoreType = keystoreType;
        }
        if (keystorePassword == null) {
            this.keystorePassword = "";
        }
        else {
            this.keystorePassword = keystorePassword;
        }
        if (keyManagerPassword == null) {
            this.keyManagerPassword = "";
        }
        else {
            this.keyManagerPassword = keyManagerPassword;
        }
        if (CRLFile == null) {
            this.CRLFile = "";
        }
        else {
            this.CRLFile = CRLFile;
        }
    }

    @Override
    public String toString() {
        return serializeToString();
    }

    /**
     * An empty value is written as 'Key = ' and reads back as missing, which the constructor turns
     * into the same empty string or default.
     */
    public String serializeToString() {
        StringBuilder options = new StringBuilder();
        options.append(KEYSTORE_FILE_KEY)
            .append(" = ")
            .append(keystoreFile)
            .append("; ");
        options.append(KEYSTORE_TYPE_KEY)
            .append(" = ")
            .append(keystoreType)
            .append("; ");
        options.append(KEYSTORE_PASSWORD_KEY)
            .append(" = ")
            .append(keystorePassword)
            .append("; ");
        options.append(KEYMANAGER_PASSWORD_KEY)
            .append(" = ")
            .append(keyManagerPassword)
            .append("; ");
        options.append(CRLFILE_KEY)
            .append(" = ")
            .append(CRLFile);
        return options.toString();
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public String getKeyManagerPassword() {
        return keyManagerPassword;
    }

    public String getCRLFile() {
        return CRLFile;
    }
}
