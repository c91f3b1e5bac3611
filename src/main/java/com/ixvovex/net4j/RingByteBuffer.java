package com.ixvovex.net4j;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * RingByteBuffer represents a ring buffer for the channel to read bytes from the network to and
 * write bytes to byte the network from.
 * 
 * Internally its only use is through two methods: readFrom and writeTo.
 * 
 * In the current implementation, the ring buffer consists of a byte array which can be either
 * read-into or written-from.
 * 
 */

public class RingByteBuffer
{

	private static Logger logger = LoggerFactory.getLogger( RingByteBuffer.class);

	/**
	 * Invariant: m_ReadAvailable + m_WriteAvailable == m_BufferSize.
	 */
	private final int m_BufferSize;
	private final byte[] m_Buffer;
	/**
	 * Both views wrap the same array: m_Read covers bytes waiting to be drained, m_Write free
	 * space to be filled, and the two never overlap.
	 */
	private final ByteBuffer m_Read;
	private final ByteBuffer m_Write;
	private int m_ReadAvailable;
	private int m_WriteAvailable;

	public RingByteBuffer( int bufferSize)
	{
		m_BufferSize = bufferSize;
		m_Buffer = new byte[ m_BufferSize];
		m_Read = ByteBuffer.wrap( m_Buffer);
		m_Write = ByteBuffer.wrap( m_Buffer);

		// Starts empty, with nothing to drain and the whole array free to fill.
		m_Read.limit( 0);
		m_ReadAvailable = 0;
		m_WriteAvailable = m_BufferSize;
	}

	/**
	 * Fills the ring buffer from the readable channel. Returns the number of bytes added to the ring
	 * buffer, or -1 when the channel has reached end of stream.
	 * 
	 * @param rbc
	 * @return
	 * @throws IOException
	 */
	public int readFrom(ReadableByteChannel rbc) throws IOException
	{
		int readBytes = rbc.read(m_Write);
		updateAfterWrite( Math.max( readBytes, 0));
		return readBytes;
	}

	/**
	 * Drains the buffer into the writable channel. Returns the number of bytes drained from the ring
	 * buffer.
	 * 
	 * @param wbc
	 * @return
	 * @throws IOException
	 */
	public int writeTo(WritableByteChannel wbc) throws IOException
	{
		int writeBytes = wbc.write( m_Read);
		updateAfterRead( writeBytes);
		return writeBytes;
	}

	/**
	 * Determines if there are bytes in the ring buffer left to be drained into a writable channel.
	 * 
	 * @return
	 */
	public boolean hasWriteRemaining()
	{
		return m_Read.hasRemaining();
	}

	/**
	 * Determines if there is space in the ring buffer left to be filled from a readable channel.
	 * 
	 * @return
	 */
	public boolean hasReadRemaining()
	{
		return m_Write.hasRemaining();
	}

	/**
	 * Drained bytes become free space. When the read view reaches the array end it restarts at 0
	 * over the remaining bytes. The write view grows only if an earlier wrap cut its limit short,
	 * and never past the array end.
	 */
	private void updateAfterRead( int bytesRead)
	{
		m_ReadAvailable -= bytesRead;
		if( m_Read.position() == m_BufferSize)
		{
			m_Read.position( 0);
			m_Read.limit( m_ReadAvailable);
		}
		m_WriteAvailable += bytesRead;
		if( m_Write.limit() < m_BufferSize) // Keep writable
		{
			int newLimit = m_Write.position();
			newLimit += m_WriteAvailable;
			if( newLimit > m_BufferSize) // overflow
			{
				newLimit = m_BufferSize;
			}
			m_Write.limit( newLimit);
		}
	}

	/**
	 * Example, size 8: the write view reaches position 8 with 4 bytes free, so it restarts at 0
	 * with limit 4. The read view then extends to its position plus the readable count, capped at
	 * 8.
	 */
	private void updateAfterWrite( int bytesWritten)
	{
		m_WriteAvailable -= bytesWritten;
		if( m_Write.position() == m_BufferSize)
		{
			m_Write.position( 0);
			m_Write.limit( m_WriteAvailable);
		}
		m_ReadAvailable += bytesWritten;
		if( m_Read.limit() < m_BufferSize) // Keep readable
		{
			int newLimit = m_Read.position();
			newLimit += m_ReadAvailable;
			if( newLimit > m_BufferSize) // overflow
			{
				newLimit = m_BufferSize;
			}
			m_Read.limit( newLimit);
		}
	}

	/**
	 * Shows only the contiguous drainable bytes, decoded with the platform charset; bytes past a
	 * wrap are left out.
	 */
	public String toString()
	{
		int pos = m_Read.position();
		int lim = m_Read.limit();
		logger.debug( "m_Write: pos={} lim={}", m_Write.position(), m_Write.limit());
		logger.debug( "m_Read: pos={} lim={}", pos, lim);
		return new String( m_Read.array(), pos, lim - pos);
	}
}
