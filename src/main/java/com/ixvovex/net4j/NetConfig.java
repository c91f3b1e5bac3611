package com.ixvovex.net4j;

/**
 * The Class NetConfig.
 */
public class NetConfig {

    /**
     * The socket buffer size.
     */
    private int socketBufferSize = 262144;

    /**
     * The socket reactor millisecond delay; controls how long the select() statement in the reactor thread will wait for
     * connectable/acceptable events. Larger numbers generate less CPU load but potentialy larger response times for
     * connectable/acceptable events;
     */
    private long socketReactorDelayMs = 20;

    /**
     * The handshake timeout in milliseconds.
     */
    private int handshakeTimeoutMs = 10000;

    /**
     * Gets the socket buffer size.
     *
     * @return the socket buffer size
     */
    public int getSocketBufferSize() {
        // Defaults to 262144 bytes, i.e. 256 KiB.
        return socketBufferSize;
    }

    /**
     * Sets the socket buffer size.
     *
     * @param SocketBufferSize the new socket buffer size
     */
    public void setSocketBufferSize(int SocketBufferSize) {
        // The value is stored as given, with no range check.
        socketBufferSize = SocketBufferSize;
    }

    /**
     * Gets the socket reactor delay in milliseconds.
     *
     * @return the socket reactor millisecond delay
     */
    public long getSocketReactorDelayMs() {
        return socketReactorDelayMs;
    }

    /**
     * Sets the socket reactor delay in milliseconds.
     *
     * @param SocketReactorDelayMs the new socket reactor millisecond delay
     */
    public void setSocketReactorDelayMs(long SocketReactorDelayMs) {
        // SocketReactor reads this once in its constructor, so a change made after the reactor is
        // built does not affect it.
        socketReactorDelayMs = SocketReactorDelayMs;
    }

    /**
     * Gets the handshake timeout in milliseconds.
     *
     * @return the handshake timeout in milliseconds
     */
    public int getHandshakeTimeoutMs() {
        return handshakeTimeoutMs;
    }

    /**
     * Sets the handshake timeout in milliseconds.
     *
     * @param HandshakeTimeoutMs the new handshake timeout in milliseconds
     */
    public void setHandshakeTimeoutMs(int HandshakeTimeoutMs) {
        // Read each time an SSL handshake is set up, so a change only affects later handshakes.
        // The default of 10000 ms is 10 seconds.
        handshakeTimeoutMs = HandshakeTimeoutMs;
    }

}
