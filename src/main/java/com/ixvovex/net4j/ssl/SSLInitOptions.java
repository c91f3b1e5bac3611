/*
 * Mutable holder for what SSL needs: the context that creates the engine, the connected channel,
 * the client or server role, and the handshake timeout. SSL reads them through the getters at
 * connect time and on every read and write. A setter called later therefore changes what following
 * calls use.
 */
package com.ixvovex.net4j.ssl;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

class SSLInitOptions {
    private SSLContext context;
    private SocketChannel channel;
    private boolean useClientMode;
    /**
     * Compared against a counter that grows by 50 per 50 ms sleep, so it is in milliseconds. A
     * value of 50 or less fails on the first wait.
     */
    private int handshakeTimeout;

    public SSLInitOptions(SSLContext context, SocketChannel channel, boolean useClientMode, int handshakeTimeout) {
        this.context = context;
        this.channel = channel;
        this.useClientMode = useClientMode;
        this.handshakeTimeout = handshakeTimeout;
    }

    public SSLContext getContext() {
        return context;
    }

    public void setContext(SSLContext context) {
        this.context = context;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

    public boolean isUseClientMode() {
        return useClientMode;
    }

    public void setUseClientMode(boolean useClientMode) {
        this.useClientMode = useClientMode;
    }

    public int getHandshakeTimeout() {
        return handshakeTimeout;
    }

    public void setHandshakeTimeout(int handshakeTimeout) {
        this.handshakeTimeout = handshakeTimeout;
    }
}
