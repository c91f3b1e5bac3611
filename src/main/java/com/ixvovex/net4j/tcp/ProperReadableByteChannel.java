package com.ixvovex.net4j.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;

/**
 * decorator for a {@link ReadableByteChannel} providing precise feedback on channels that are closed and/or reset by the
 * peer
 */
class ProperReadableByteChannel implements ReadableByteChannel {
    private final ReadableByteChannel realChannel;

    ProperReadableByteChannel( ReadableByteChannel realChannel ) {
        this.realChannel = realChannel;
    }

    /**
     * {@inheritDoc}
     */
    public int read(ByteBuffer dst) throws IOException {
        // The -1 is only a starting value: every failing path throws, so it is never returned.
        int nBytesRead = -1;
        try {
            nBytesRead = realChannel.read( dst );
        } catch ( ClosedChannelException closedChannelException ) {
            // This also covers asynchronous closes, since those exceptions are subclasses of
            // ClosedChannelException.
            throw new ProperClosedChannelException( closedChannelException );
        } catch ( IOException ioException ) {
        	/*
        	 * Detection relies on the English error texts of the platform; localized messages will not be
        	 * recognized as a peer disconnect.
        	 */
        	String exceptionMessage = ioException.getMessage();
			if ( exceptionMessage != null
					&& ( exceptionMessage
							.contains( "An existing connection was forcibly closed by the remote host" ) //$NON-NLS-1$
							|| exceptionMessage
									.contains( "Connection reset by peer" ) ) ) {//$NON-NLS-1$
				throw new ProperClosedChannelException( ioException );
			} else {
				// Other I/O errors are rethrown unchanged, so the caller treats them as real
				// errors, not as a close.
				throw ioException;
			}
        }
        // A result of -1 means end-of-stream. A result of 0 is normal on a non-blocking socket
        // with no data ready and is returned as is.
        if (nBytesRead < 0) {
            throw new ProperClosedChannelException();
        }

        return nBytesRead;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isOpen() {
        return realChannel.isOpen();
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws IOException {
        realChannel.close();
    }
}
