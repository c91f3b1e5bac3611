/*
 * A handler for either end of a channel. The reactor's callbacks and the test thread's send and
 * received share the object's monitor, so the ring and the collected text are never used by both
 * threads at once. In echo mode, reads go into the same ring that send fills, so onWrite sends
 * them straight back. Otherwise reads are appended to text that awaitReceived polls. onClose
 * releases a one-shot latch, which awaitClose waits on.
 */
package com.ixvovex.net4j;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test handler: sends what is queued through a RingByteBuffer, and either echoes what it reads or
 * keeps it as text.
 */
public class TestPeer implements IChannelHandler
{
	private final RingByteBuffer m_Out;
	private final StringWritableByteChannel m_Received = new StringWritableByteChannel();
	private final CountDownLatch m_Closed = new CountDownLatch( 1);
	private final boolean m_bEcho;

	public TestPeer( boolean bEcho)
	{
		this( bEcho, 4096);
	}

	/** outSize is the ring that send fills and echo reads into. */
	public TestPeer( boolean bEcho, int outSize)
	{
		m_bEcho = bEcho;
		m_Out = new RingByteBuffer( outSize);
	}

	public synchronized void send( String text) throws IOException
	{
		// Only what a single readFrom takes is queued. Text longer than the ring's free space is
		// not sent, which is why a large message needs a larger outSize.
		m_Out.readFrom( new StringReadableByteChannel( text, true));
	}

	@Override
	public synchronized boolean hasDataToWrite()
	{
		return m_Out.hasWriteRemaining();
	}

	@Override
	public synchronized void onRead( ReadableByteChannel channel) throws IOException
	{
		if( m_bEcho)
		{
			// The ring takes only as much as it has room for; the rest stays in the channel.
			m_Out.readFrom( channel);
			return;
		}
		ByteBuffer buffer = ByteBuffer.allocate( 4096);
		// A single read takes at most 4096 bytes per call.
		channel.read( buffer);
		buffer.flip();
		m_Received.write( buffer);
	}

	@Override
	public synchronized void onWrite( WritableByteChannel channel) throws IOException
	{
		m_Out.writeTo( channel);
	}

	@Override
	public void onClose()
	{
		m_Closed.countDown();
	}

	@Override
	public void onError()
	{
	}

	/** Waits up to five seconds for the given number of characters. */
	public String awaitReceived( int length) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 5000;
		// Polls every 10 ms. The length is counted in chars. If the deadline passes first,
		// whatever has arrived is returned, so a failing assertEquals shows the partial text.
		while( received().length() < length && System.currentTimeMillis() < deadline)
		{
			Thread.sleep( 10);
		}
		return received();
	}

	private synchronized String received()
	{
		return m_Received.m_strRecv;
	}

	public boolean awaitClose() throws InterruptedException
	{
		// Returns false if no close arrives within five seconds.
		return m_Closed.await( 5, TimeUnit.SECONDS);
	}
}
