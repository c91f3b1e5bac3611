package com.ixvovex.net4j.ssl;

import com.ixvovex.net4j.IChannelAcceptor;
import com.ixvovex.net4j.NetConfig;
import com.ixvovex.net4j.tcp.Channel;
import com.ixvovex.net4j.tcp.ServerChannel;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

/**
 * The Class SSLServerChannel.
 */
class SSLServerChannel extends ServerChannel {

    /**
     * The SSL context.
     */
    private final SSLContext m_SSLContext;

    /**
     * Instantiates a new sSL server channel.
     *
     * @param sslContext           sSL context
     * @param serverSocketChannel  the server socket channel
     * @param channelAcceptor      the channel acceptor
     * @param netConfig            configuration
     */
    public SSLServerChannel(SSLContext sslContext, ServerSocketChannel serverSocketChannel,
            IChannelAcceptor channelAcceptor, NetConfig netConfig) {
        // The protocol name "ssl" matches SSLTransportProtocol.getName().
        super("ssl", serverSocketChannel, channelAcceptor, netConfig);
        m_SSLContext = sslContext;
    }

    /**
     * Creates the channel.
     *
     * @param protocolName the protocol name
     * @param socketChannel the socket channel
     * @return the channel
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
    protected Channel createChannel(String protocolName, SocketChannel socketChannel) throws IOException {

        // create ssl while blocking
        SSLInitOptions sslInit = new SSLInitOptions(m_SSLContext, socketChannel, false, netConfig.getHandshakeTimeoutMs());
        // Unlike openChannel, which passes true, false is passed here. The handshake timeout comes
        // from NetConfig.
        SSL ssl = new SSL(sslInit);
        // The handshake blocks the calling thread for up to the handshake timeout, before the
        // channel exists.
        ssl.connect();

        // create channel
        return new SSLChannel(socketChannel, ssl);
    }
}
