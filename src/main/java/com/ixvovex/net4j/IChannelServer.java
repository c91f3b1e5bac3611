package com.ixvovex.net4j;

/**
 * 
 * The channel server handles the inbound connections.
 * 
 */
public interface IChannelServer {
    /**
     * Returns an URI describing the local connection end-point.
     * 
     * @return
     */
    String getLocalURI();

    /**
     * Closes the socket and unlink the Socket from its reactor.
     */
    void close();
}
