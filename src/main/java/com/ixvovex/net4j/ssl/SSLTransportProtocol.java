package com.ixvovex.net4j.ssl;

import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.IChannelAcceptor;
import com.ixvovex.net4j.IChannelHandler;
import com.ixvovex.net4j.IChannelServer;
import com.ixvovex.net4j.ISocketReactor;
import com.ixvovex.net4j.ITransportProtocol;
import com.ixvovex.net4j.NetConfig;
import com.ixvovex.net4j.NetUtil;
import com.ixvovex.net4j.tcp.TransportProtocol;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.eclipse.jetty.util.IO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class SSLTransportProtocol. represents all SSL connections to a server (client)
 *
 */
public class SSLTransportProtocol implements ITransportProtocol {

    /**
     * The m_static logger.
     */
    private static Logger logger = LoggerFactory.getLogger(TransportProtocol.class);

    /**
     * The m_ socket reactor relayed to each channel for EventSubscriptions.
     */
    private ISocketReactor m_SocketReactor;

    /**
     * Supplies the handshake timeout, and is passed on for socket creation and to server channels.
     */
    private NetConfig netConfig;

    /**
     * Instantiates a new SSLTransport protocol.
     *
     * @param socketReactor the SocketReactor used to register events
     * @param netConfig     configuration
     */
    public SSLTransportProtocol(ISocketReactor socketReactor, NetConfig netConfig) {
        m_SocketReactor = socketReactor;
        this.netConfig = netConfig;
    }

    /**
     * Gets the name.
     *
     * @return the tag (i.e. ssl))
     */
    @Override
    public String getName() {
        // This must equal the protocol name that SSLServerChannel passes to its superclass.
        return "ssl";
    }

    /**
     * Open channel.
     *
     * @param uri            which includes ip and port etc.
     * @param channelHandler the new channel handler
     * @param options        the SSLOptions string
     * @return the SSL channel
     */
    @Override
    public IChannel openChannel(String uri, IChannelHandler channelHandler, String options) {
        SocketChannel socketChannel = null;

        // try to make socketchannel
        try {
            URI theURI;
            try {
                theURI = new URI(uri);
            } catch (URISyntaxException se) {
                // This RuntimeException is caught by the outer handler and wrapped a second time
                // as "could not connect".
                logger.error("mal formed uri: " + se);
                throw new RuntimeException("malformed URI", se);
            }

            //get the keystore and initialize SSL context
            SSLOptions sslOptions = SSLOptions.fromString(options);
            // false builds a client context that holds a trust store rather than a key store.
            SSLContext sslContext = createSSLContext(sslOptions, false);

            // create socket
            socketChannel = NetUtil.createSocketChannel(theURI, netConfig);

            // create ssl while blocking
            SSLInitOptions sslInit = new SSLInitOptions(sslContext, socketChannel, true, netConfig.getHandshakeTimeoutMs());
            SSL ssl = new SSL(sslInit);
            // The handshake completes in blocking mode before the channel is handed to the
            // reactor.
            ssl.connect();

            // execute revocation lists and hostname verifier
            SSLSession sslSession = ssl.getSession();
            // These checks run after the handshake. Any failure closes the socket and surfaces as a
            // RuntimeException from this method.
            checkServerName(theURI.getHost(), sslSession);
            checkRevocationList(sslOptions, sslSession);

            // create SSLChannel
            SSLChannel sslChannel = new SSLChannel(socketChannel, ssl);
            // The handler is set before registration, so it is in place before the reactor
            // dispatches any event.
            sslChannel.setChannelHandler(channelHandler);

            // register to socket reactor
            m_SocketReactor.register(sslChannel);
            return sslChannel;
        } catch (Exception ex) {
            logger.error("could not connect: ", ex);
            IO.close(socketChannel);
            throw new RuntimeException("could not connect", ex);
        }
    }

    /**
     * Start the (non blocking) Server socket channel.
     *
     * @param uri             which included ip and port to bind to
     * @param connectionAcceptor Acceptor for new Channel connections
     * @param options         the SSLOptions string
     * @return the SSL Channel server instance
     */
    @Override
    public IChannelServer startChannelServer(String uri, IChannelAcceptor connectionAcceptor, String options) {
        ServerSocketChannel serverSocketChannel = null;

        // try to create serversocketchannel
        try {

            // parse the uri
            URI theURI;
            try {
                theURI = new URI(uri); // "tcp://:7611/?options"
            } catch (URISyntaxException se) {
                logger.error("mal formed uri: " + se);
                throw new RuntimeException("malformed URI", se);
            }

            // Stays 0, which binds an ephemeral port, when neither the authority nor the URI gives
            // a port.
            int port = 0;
            /**
             * URI can not handling following type of connection:
             *
             * ssl://:7612/conid=Sil_2
             *
             * Next code will handle blank authority
             */
            String authority = theURI.getAuthority();
            if (authority != null && authority.startsWith(":") && !authority.contains("@")) {
                logger.trace("manualy detecting port with empty host on '{}'", authority);
                port = Integer.parseInt(authority.substring(1));
            }

            // get the port
            if (theURI.getPort() >= 0) {
                // A port that URI parsed itself takes precedence over the manual one.
                port = theURI.getPort();
            }

            // get the host to bind to
            InetSocketAddress bindAddr;
            String strHost = theURI.getHost();
            // A null or empty host binds the wildcard address.
            if (("".equals(strHost)) || (strHost == null)) {
                // bind to any address if no host specified
                bindAddr = new InetSocketAddress(port);
            } else {
                bindAddr = new InetSocketAddress(theURI.getHost(), port);
            }

            // Initialize ssl context with a servercertificate
            SSLOptions sslOptions = SSLOptions.fromString(options);
            SSLContext sslContext = createSSLContext(sslOptions, true);

            // create ServerSocketChannel
            serverSocketChannel = ServerSocketChannel.open();
            serverSocketChannel.socket().setReuseAddress(true);
            serverSocketChannel.socket().bind(bindAddr);
            // Non-blocking mode is required before the channel can be registered with a selector.
            serverSocketChannel.configureBlocking(false);

            // create a ChannelServer and register it to the SocketReactor
            SSLServerChannel sslServerChannel = new SSLServerChannel(sslContext, serverSocketChannel, connectionAcceptor, netConfig);
            // This blocks until the reactor thread has registered the channel, and throws if the
            // registration failed or the reactor stopped.
            m_SocketReactor.register(sslServerChannel);

            return sslServerChannel;
        } catch (IOException ex) {
            // throw an exception
            logger.error("could not connect: ", ex);
            IO.close(serverSocketChannel);
            // Only IOException is wrapped here. Runtime exceptions, for example from
            // createSSLContext, propagate unchanged.
            throw new RuntimeException("could not connect", ex);
        } catch (RuntimeException ex) {
            IO.close(serverSocketChannel);
            throw ex;
        }
    }

    /**
     * Checks the revocation list.
     *
     * @param sslOptions the SSL options
     * @param sslSession the SSL session
     * @throws IOException          Signals that an I/O exception has occurred.
     * @throws CertificateException the certificate exception
     * @throws CRLException         the CRL exception
     * @throws KeyStoreException    the key store exception
     */
    private void checkRevocationList(SSLOptions sslOptions, SSLSession sslSession)
            throws IOException, CertificateException, CRLException, KeyStoreException, NoSuchAlgorithmException {
        //load CRL path
        String cRLFile = sslOptions.getCRLFile();

        //check if CRLs has been set
        if (cRLFile.isEmpty()) {
            // An empty CRL path skips the revocation check.
            return;
        }
        // The file holds one or more X.509 CRLs, PEM or DER.
        Collection<? extends CRL> crls;
        try (InputStream in = new FileInputStream(cRLFile)) {
            crls = CertificateFactory.getInstance("X.509").generateCRLs(in);
        }
        for (Certificate c : sslSession.getPeerCertificates()) {
            for (CRL crl : crls) {
                if (crl.isRevoked(c)) {
                    throw new CertificateException("peer certificate revoked by " + cRLFile);
                }
            }
        }

    }

    /**
     * Check if the server name matches to peer certificates.
     *
     * @param serverName host verify the certificate against to
     * @param session    the SSL session
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void checkServerName(String serverName, SSLSession session) throws IOException {
        // compare server name with the peer name in certificate(CN=...)
        for (Certificate c : session.getPeerCertificates()) {
            // The check passes as soon as any certificate in the peer chain matches.
            if (HostnameValidator.subjectHostnameMatches(c, serverName)) {
                return;
            }
        }
        // there is no match found
        throw new SSLPeerUnverifiedException("server name mismatch for certificate");
    }

    /**
     * Create a SSLContext for keystore.
     */
    public static SSLContext createSSLContext(SSLOptions sslOptions, boolean isServer) {
        SSLContextFactory factory = new SSLContextFactory();
        // SSLv2Hello is excluded for both client and server contexts.
        factory.addExcludeProtocols("SSLv2Hello");

        try {
            // initialize for server certificate (server side SSL
            if (isServer) {
                factory.setKeyStoreType(sslOptions.getKeystoreType());
                factory.setKeyStorePath(sslOptions.getKeystoreFile());
                factory.setKeyStorePassword(sslOptions.getKeystorePassword());

                // set only KeyManagerPassword when it's not empty
                if (!sslOptions.getKeyManagerPassword().isEmpty()) {
                    // An empty key manager password is left unset.
                    factory.setKeyManagerPassword(sslOptions.getKeyManagerPassword());
                }
                factory.checkKeyStore();
            } // initialize for client certificate (client side SSL
            else {
                // when no keystore is specified, load os specific certs
                if (!sslOptions.getKeystoreFile().isEmpty()) {
                    factory.setTrustStoreType(sslOptions.getKeystoreType());
                    factory.setTrustStorePath(sslOptions.getKeystoreFile());
                    factory.setTrustStorePassword(sslOptions.getKeystorePassword());
                } else {
                    KeyStore ks = KeyStore.getInstance("Windows-ROOT");
                    ks.load(null, null);
                    factory.setTrustStore(ks);
                }
                factory.setEndpointIdentificationAlgorithm("HTTPS");
            }
            factory.start();
            return factory.getSslContext();
        } catch (Exception ex) {
            // Every failure becomes an unchecked exception. openChannel wraps it again, while
            // startChannelServer lets it through.
            throw new RuntimeException(ex);
        }

    }

}
