/*
 * Extends Jetty's SslContextFactory with one package-private check, checkKeyStore, which fails
 * with IllegalStateException when no usable key store file is configured.
 */
package com.ixvovex.net4j.ssl;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Jetty's SslContextFactory, with the key store check that the server side asks for.
 */
class SSLContextFactory extends SslContextFactory {

    /**
     * Throws when no key store file is set. An empty path resolves to the working directory.
     */
    void checkKeyStore() {
        Resource keyStore = getKeyStoreResource();
        if (keyStore == null || keyStore.isDirectory()) {
            throw new IllegalStateException("no key store file set");
        }
    }
}
