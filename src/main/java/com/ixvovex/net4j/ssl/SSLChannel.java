/*
 * Plugs TLS into the tcp Channel framework: reads and writes on this channel go through an SSL
 * instance, so callers deal in plaintext while the socket carries records. close sends the TLS
 * close before the base close. doActivatedEvents repeats read dispatch while plaintext is still
 * buffered in SSL.
 */
package com.ixvovex.net4j.ssl;

import com.ixvovex.net4j.tcp.Channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLChannel extends Channel implements WritableByteChannel, ReadableByteChannel {
    private static Logger logger = LoggerFactory.getLogger(SSLChannel.class);
    private SSL m_SSL;

    public SSLChannel(SocketChannel socketChannel, SSL ssl) {
        super("ssl", socketChannel);
        m_SSL = ssl;
    }

    @Override
    public boolean isOpen() {
        return m_socketChannel.isOpen();
    }

    @Override
    public void close() {
        logger.info("close");
        // Runs before super.close so the close alert is written first.
        m_SSL.shutdown();

        super.close();
    }

    @Override
    public boolean doActivatedEvents(int activatedEvents) {
        boolean bOpen = super.doActivatedEvents(activatedEvents);
        // Decrypted bytes the handler could not take wait in SSL, not in the socket, so no select
        // event fires for them: hand them on while the handler takes some.
        int waiting;
        while (bOpen && isOpen() && (waiting = m_SSL.decryptedRemaining()) > 0) {
            bOpen = super.doActivatedEvents(SelectionKey.OP_READ);
            // A pass that took none of the waiting bytes ends the loop, so a handler that cannot
            // accept data does not spin.
            if (m_SSL.decryptedRemaining() == waiting) {
                break;
            }
        }
        return bOpen;
    }

    @Override
    public WritableByteChannel getWritableByteChannel() {
        return this;
    }

    @Override
    protected ReadableByteChannel getReadableByteChannel() {
        return this;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return m_SSL.write(src);
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return m_SSL.read(dst);
    }

}
