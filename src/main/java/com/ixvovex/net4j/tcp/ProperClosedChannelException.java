package com.ixvovex.net4j.tcp;

/**
 * Exception that is thrown when a socket has been closed in a manner standard conform. This can be caused by
 * receiving a -1 from a read, or by an ClosedChannelException or an connection reset by peer.
 * 
 * Parsing of error messages that happen when the peer disconnects should not occur outside this class.
 * 
 */
class ProperClosedChannelException extends RuntimeException {
    /**
     * Used for end-of-stream (read returned -1), where there is no underlying exception to keep as
     * cause.
     */
    public ProperClosedChannelException() {
        super( "channel was closed" );
    }

    public ProperClosedChannelException( Throwable cause ) {
        super( "channel was closed", cause );
    }

}
