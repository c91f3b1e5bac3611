/*
 * Runs a TLS session over a SocketChannel with an SSLEngine: connect drives the handshake, write
 * encrypts caller data onto the socket, and read hands out decrypted bytes. The methods share four
 * buffers. cTOs holds outbound records not yet sent, and sTOc holds received records, in read mode
 * between calls. in holds decrypted plaintext, in read mode after connect, and out is an empty
 * source that lets the engine emit handshake messages. connect must run first, since it creates
 * the engine and buffers the other methods use, and m_SSLEngineResult holds the result of the
 * latest wrap or unwrap.
 */
package com.ixvovex.net4j.ssl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSL {
    private static Logger logger = LoggerFactory.getLogger(SSL.class);
    private SSLEngine m_SSLEngine;
    private SSLEngineResult m_SSLEngineResult;
    private ByteBuffer in;
    private ByteBuffer out;
    private ByteBuffer cTOs;
    private ByteBuffer sTOc;
    private final SSLInitOptions sslInitOptions;

    SSL(SSLInitOptions sslInitOptions) {
        this.sslInitOptions = sslInitOptions;
    }

    void connect() throws IOException {
        logger.trace("connect");
        if (!sslInitOptions.getChannel().isConnected()) {
            throw new RuntimeException("unable to start SSL handshake on not connected socket");
        }
        m_SSLEngine = sslInitOptions.getContext().createSSLEngine();
        m_SSLEngine.setUseClientMode(sslInitOptions.isUseClientMode());
        // The handshake loop below follows the TLS 1.2 message flow; under TLS 1.3 the engine asks
        // to wrap while the rest of the peer's flight is still unread, and the loop never finishes.
        m_SSLEngine.setEnabledProtocols(new String[] {"TLSv1.2"});
        m_SSLEngine.setEnableSessionCreation(true);

        SSLSession session = m_SSLEngine.getSession();
        in = ByteBuffer.allocate(65536);
        int appBufferMax = session.getApplicationBufferSize();
        int netBufferMax = session.getPacketBufferSize();
        out = ByteBuffer.allocate(appBufferMax);
        cTOs = ByteBuffer.allocate(netBufferMax);
        sTOc = ByteBuffer.allocate(netBufferMax);
        // Flipping an empty buffer leaves position and limit at 0, so the first compact keeps
        // nothing and read sees no stale bytes.
        sTOc.flip(); // nothing received yet

        int waitingTime = 0;
        try {
            // Wrapping an empty buffer lets the engine produce its first handshake message and
            // sets m_SSLEngineResult, which the loop reads at once; before this call it is null.
            write(out);

            // Each pass acts on the status of the latest wrap or unwrap; any other status, such as
            // NOT_HANDSHAKING, only waits.
            while (m_SSLEngineResult.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.FINISHED) {
                if (m_SSLEngineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                    // keeps the part of a record that an earlier read left
                    sTOc.compact();
                    int readBytes;
                    // A read that returns 0 found nothing yet, so it waits 50 ms and counts toward
                    // the timeout; -1 means the peer closed.
                    while ((readBytes = sslInitOptions.getChannel().read(sTOc)) < 1) {
                        if (readBytes < 0) {
                            throw new SSLHandshakeException("Connection closed during SSL handshake");
                        }
                        try {
                            Thread.sleep(50);
                            // waitingTime is cumulative over the whole handshake and shared with
                            // the idle branch below, so a timeout of 5000 allows at most 100
                            // sleeps in total, not per message.
                            waitingTime += 50;
                            if (waitingTime >= sslInitOptions.getHandshakeTimeout()) {
                                throw new SSLHandshakeException("Timeout during SSL handshake");
                            }
                        }
                        catch (InterruptedException ex) {
                            // Restores the interrupt flag before turning it into an I/O exception,
                            // so callers can still see it.
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("Interrupted during SSL handshake");
                        }
                    }
                    sTOc.flip();
                    unwrap(sTOc);
                    // After the peer's data is consumed, an empty wrap lets the engine send its
                    // reply and refreshes the status checked next.
                    if (m_SSLEngineResult.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.FINISHED) {
                        out.clear();
                        write(out);
                    }
                }
                else if (m_SSLEngineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    out.clear();
                    write(out);
                }
                else if (m_SSLEngineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    // Delegated tasks run on this thread until none remain; then an empty wrap
                    // refreshes the status.
                    Runnable task;
                    while ((task = m_SSLEngine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    out.clear();
                    write(out);
                }
                else {
                    try {
                        Thread.sleep(50);
                        waitingTime += 50;
                        if (waitingTime >= sslInitOptions.getHandshakeTimeout()) {
                            throw new SSLHandshakeException("Timeout during SSL handshake");
                        }
                    }
                    catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Interrupted during SSL handshake");
                    }
                }
            }
        }
        catch (SSLException sslExcept) {
            if (sslInitOptions.isUseClientMode()) { // if this is a call, rather than an accept
                logger.error("connect", sslExcept);
                throw sslExcept;
            }
            else {
                logger.error("connect", sslExcept);
                throw sslExcept;
            }
        }
        // Leaves in empty and in read mode, so the first read falls through to decrypting from
        // sTOc.
        in.clear();
        in.flip();
    }

    /**
     * Decrypts records from b into in, starting from an emptied in, so callers invoke it only once
     * earlier plaintext has been handed out. Several records can accumulate in one call. It
     * returns when b is drained, on BUFFER_UNDERFLOW (the incomplete record stays in b), or when
     * the handshake reports FINISHED.
     */
    private ByteBuffer unwrap(ByteBuffer b) throws SSLException {
        in.clear();
        while (b.hasRemaining()) {
            m_SSLEngineResult = m_SSLEngine.unwrap(b, in);
            if (m_SSLEngineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = m_SSLEngine.getDelegatedTask()) != null) {
                    task.run();
                }
            }
            else {
                if (m_SSLEngineResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED
                    || m_SSLEngineResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    return in;
                }
            }
        }
        return in;
    }

    /**
     * Wraps as much of src as the engine takes into cTOs and makes one channel write. Unsent bytes
     * are compacted to the front so the next wrap appends after them. Returns the plaintext bytes
     * consumed from src, not the bytes put on the wire.
     */
    public int write(ByteBuffer src) throws IOException {
        m_SSLEngineResult = m_SSLEngine.wrap(src, cTOs);
        cTOs.flip();
        sslInitOptions.getChannel().write(cTOs);
        if (cTOs.hasRemaining()) {
            cTOs.compact();
        }
        else {
            cTOs.clear();
        }
        return m_SSLEngineResult.bytesConsumed();
    }

    /**
     * Serves plaintext in three stages: bytes already decrypted in in, then records waiting in
     * sTOc, then one fresh channel read. Returns the count copied to dst, possibly 0, or -1 at end
     * of stream.
     */
    public int read(ByteBuffer dst) throws IOException {
        // as long as there is data left, use it!
        int i;
        int limit;
        int readBytesCount = 0;
        if (in.hasRemaining()) {
            limit = Math.min(in.remaining(), dst.remaining());
            for (i = 0; i < limit; i++) {
                dst.put(in.get());
                readBytesCount++;
            }
            return readBytesCount;
        }
        // get more data if there is something at the read buffer
        if (sTOc.hasRemaining()) {
            unwrap(sTOc);
            in.flip();
            // After the flip, limit is the number of bytes just decrypted; for example, 300
            // decrypted into a 100-byte dst copies 100 and leaves 200 for the next call.
            limit = Math.min(in.limit(), dst.remaining());
            for (i = 0; i < limit; i++) {
                dst.put(in.get());
                readBytesCount++;
            }
            // if SSL impl wants more data, just continue. We might have data
            // in read buffer.
            if (m_SSLEngineResult.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW) {

                // Without underflow every record was consumed, so sTOc is emptied and left in read
                // mode.
                sTOc.clear();
                sTOc.flip();

                return readBytesCount;
            }
            // decrypted bytes the caller's buffer could not take wait for the next read
            if (in.hasRemaining()) {
                return readBytesCount;
            }
        }
        // no luck, get more data from channel
        if (sTOc.hasRemaining()) {
            // Keeps a partial record at the front so the newly read bytes complete it.
            sTOc.compact();
        }
        else {
            sTOc.clear();
        }

        if (sslInitOptions.getChannel().read(sTOc) == -1) {
            sTOc.clear(); // Remove any remaining data, since
            // connection is now closing
            sTOc.flip();
            return -1; // eof
        }
        sTOc.flip();
        unwrap(sTOc);
        in.flip();
        limit = Math.min(in.limit(), dst.remaining());
        for (i = 0; i < limit; i++) {
            dst.put(in.get());
            readBytesCount++;
        }
        return readBytesCount;
    }

    /**
     * Should be called at the end of the session. Initiates closing the
     * framework. The caller should ensure that all data has been read.
     */
    void shutdown() {
        // closeOutbound makes the next wrap emit the close_notify alert, which write then sends.
        m_SSLEngine.closeOutbound();
        out.clear();// after a shutdown, we don't care about remaining data
        try {
            write(out);
        }
        catch (IOException ioex) {
            // not interested in exceptions at shutdown
        }
    }

    /** Decrypted bytes that a read could not hand on yet. */
    int decryptedRemaining() {
        return in.remaining();
    }

    SSLSession getSession() {
        return m_SSLEngine.getSession();
    }
}
