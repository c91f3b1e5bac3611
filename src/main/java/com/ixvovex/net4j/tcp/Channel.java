/*
 * Wraps one connected, non-blocking TCP socket as a channel that a socket reactor polls: the
 * reactor asks getInterestedEvents which operations to wait for, then calls doActivatedEvents with
 * the ready ones, and that method passes reads and writes to the attached IChannelHandler. Both
 * event methods call the handler directly, so it must be set before the reactor first services the
 * channel. Local and peer addresses are fixed once, at construction, as URI strings.
 */
package com.ixvovex.net4j.tcp;

import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.IChannelEventSubscriber;
import com.ixvovex.net4j.IChannelHandler;
import com.ixvovex.net4j.ISocketReactor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Channel implements IChannel, IChannelEventSubscriber
{
	private static Logger			logger	= LoggerFactory.getLogger(Channel.class);
	protected SocketChannel			m_socketChannel;
	protected ISocketReactor		m_socketReactor;
	protected IChannelHandler 		m_ChannelHandler;
	protected String m_strLocalURI;
	protected String m_strPeerURI;

	public Channel(String protocolName,SocketChannel socketChannel )
	{
		m_socketChannel = socketChannel;
		m_socketReactor = null;

		try
		{
			URI localURI = new URI(protocolName,null,m_socketChannel.socket().getLocalAddress().getHostAddress(), m_socketChannel.socket().getLocalPort(), null, null, null);
			m_strLocalURI = localURI.toString();
		}
		catch (URISyntaxException ex)
		{
			logger.error( "could not compose uri: ", ex );
		}

		try
		{
			URI peerURI = new URI(protocolName,null,m_socketChannel.socket().getInetAddress().getHostAddress(), m_socketChannel.socket().getPort(), null, null, null);
			m_strPeerURI = peerURI.toString();
		}
		catch (URISyntaxException ex)
		{
			logger.error( "could not compose uri: ", ex );
		}
	}

	@Override
	public String getLocalURI()
	{
		return m_strLocalURI;
	}

	@Override
	public String getRemoteURI()
	{
		return m_strPeerURI;
	}

	@Override
	public void close()
	{
		logger.info( "close" );
		// Unregisters before closing the socket, so setReactor must have been called first.
		m_socketReactor.unregister(this);
		try
		{
			m_socketChannel.close();
		}
		catch (IOException ex)
		{
			logger.debug("close: ", ex);
		}
	}

	@Override
	public IChannelHandler getChannelHandler()
	{
		return m_ChannelHandler;
	}

	@Override
	public void setChannelHandler(IChannelHandler newChannelHandler)
	{
		m_ChannelHandler = newChannelHandler;
	}

	@Override
	public void setReactor(ISocketReactor sr)
	{
		m_socketReactor = sr;
	}

	@Override
	public ISocketReactor getReactor()
	{
		return m_socketReactor;
	}

	@Override
	public int getInterestedEvents()
	{
		// Write interest is requested only while the handler has pending output, because an idle
		// socket is almost always writable and would otherwise wake the selector on every pass.
		if (m_ChannelHandler.hasDataToWrite() )
		{
			return SelectionKey.OP_READ | SelectionKey.OP_WRITE;
		}
		
		return SelectionKey.OP_READ;
	}

	@Override
	public boolean doActivatedEvents( int activatedEvents)
	{
		// Read is handled before write, and a failed read returns at once, so a write that is
		// ready in the same call is skipped.
		if ( (activatedEvents & SelectionKey.OP_READ) != 0)
		{
			try
			{
				m_ChannelHandler.onRead(new ProperReadableByteChannel(getReadableByteChannel()));
			}
			catch (ClosedChannelException | ProperClosedChannelException cce)
			{
				m_ChannelHandler.onClose();
				return false;
			}
			catch (IOException ex)
			{
				logger.error( "doActivatedEvents["+toString()+"]/OP_READ", ex );
				m_ChannelHandler.onError();
				return false;
			}
		}

		if ( (activatedEvents & SelectionKey.OP_WRITE) != 0)
		{
			try
			{
				m_ChannelHandler.onWrite(getWritableByteChannel());
			}
			catch (IOException ex)
			{
				logger.error( "doActivatedEvents["+toString()+"]/OP_WRITE", ex );
				m_ChannelHandler.onError();
				return false;
			}
		}

		// True means every ready event reached the handler without an exception.
		return true;
	}

	@Override
	public SelectableChannel getSocket()
	{
		return m_socketChannel;
	}

	@Override
	public WritableByteChannel getWritableByteChannel()
	{
		return m_socketChannel;
	}

	protected ReadableByteChannel getReadableByteChannel()
	{
		return m_socketChannel;
	}

	protected SocketChannel getSocketChannel()
	{
		return m_socketChannel;
	}
}
