/*
 * Listens on a bound server socket for the reactor. It asks only for accept readiness, and on each
 * accept event it takes one pending connection, tunes it, wraps it in a Channel and offers it to
 * the IChannelAcceptor. A connection is registered with the reactor only when the acceptor returns
 * a handler; otherwise it is closed at once. The advertised local URI replaces a wildcard bind
 * address with this host's canonical name.
 */
package com.ixvovex.net4j.tcp;

import com.ixvovex.net4j.IChannelAcceptor;
import com.ixvovex.net4j.IChannelEventSubscriber;
import com.ixvovex.net4j.IChannelHandler;
import com.ixvovex.net4j.IChannelServer;
import com.ixvovex.net4j.ISocketReactor;
import com.ixvovex.net4j.NetConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerChannel implements IChannelServer, IChannelEventSubscriber
{
	private static Logger logger = LoggerFactory.getLogger(ServerChannel.class);
	private ServerSocketChannel m_socketChannel;
	private ISocketReactor m_socketReactor;
	private IChannelAcceptor m_ChannelAcceptor;
	private String m_strLocalURI;
	protected NetConfig netConfig;
	private String m_ProtocolName;
	
	public ServerChannel(String protocolName, ServerSocketChannel socketChannel, IChannelAcceptor channelAcceptor, NetConfig netConfig)
	{
		m_socketChannel = socketChannel;
		m_socketReactor = null;
		m_ChannelAcceptor = channelAcceptor;
		this.netConfig = netConfig;
		m_ProtocolName = protocolName;

		String strHostAddress = m_socketChannel.socket().getInetAddress().getHostAddress();
		
		if ( "0.0.0.0".equals( strHostAddress) || "0:0:0:0:0:0:0:0".equals( strHostAddress)  )
		{
			strHostAddress = getThisHostName();
		}
		
		try
		{
			URI localURI = new URI(protocolName,null,strHostAddress, m_socketChannel.socket().getLocalPort(), null, null, null);
			m_strLocalURI = localURI.toString();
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
	public void close()
	{
		logger.info( "close" );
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
	public ISocketReactor getReactor()
	{
		return m_socketReactor;
	}

	@Override
	public void setReactor(ISocketReactor sr)
	{
		m_socketReactor = sr;
	}

	@Override
	public SelectableChannel getSocket()
	{
		return m_socketChannel;
	}

	@Override
	public int getInterestedEvents()
	{
		return SelectionKey.OP_ACCEPT;
	}

	@Override
	public boolean doActivatedEvents( int activatedEvents)
	{
		if ((activatedEvents & SelectionKey.OP_ACCEPT) != 0)
		{
			SocketChannel socketChannel = null;
			try
			{
				socketChannel = m_socketChannel.accept();
				if (socketChannel == null)
				{
					// nothing pending: a spurious wakeup, or the client left before the accept
					return true;
				}
				// Each accepted socket is made non-blocking so the reactor can select on it, has
				// Nagle's algorithm turned off, and gets both buffers sized from NetConfig, all
				// before any acceptor or handler sees it.
				socketChannel.configureBlocking(false);
				socketChannel.socket().setTcpNoDelay(true);
				socketChannel.socket().setReceiveBufferSize(netConfig.getSocketBufferSize());
				socketChannel.socket().setSendBufferSize(netConfig.getSocketBufferSize());

				accept(socketChannel);
			}
			catch (IOException ex)
			{
				logger.error("doActivatedEvents(Accept): ", ex);
				if (socketChannel != null)
				{
					try
					{
						socketChannel.close();
					}
					catch (IOException e)
					{
					}
				}
			}
			return true;
		}

		// False is returned only when the event set has no accept bit.
		return false;
	}

	private void accept( SocketChannel socketChannel) throws IOException
	{
		logger.trace("accept '" + socketChannel + "'");

		Channel newChannel = createChannel(m_ProtocolName,socketChannel);
		// The handler is attached before register because Channel's event methods call it
		// directly.
		IChannelHandler ch = m_ChannelAcceptor.accept(newChannel);

		if (ch != null )
		{
			newChannel.setChannelHandler(ch);
			m_socketReactor.register(newChannel);
		}
		else
		{
			logger.trace("not-accept '" + socketChannel + "' closing socket" );
			socketChannel.close();
		}
	}

	/**
	 * Subclasses can override this to wrap each accepted socket in a Channel subclass.
	 */
	protected Channel createChannel(String protocolName,SocketChannel socketChannel) throws IOException
	{
		return new Channel( m_ProtocolName,socketChannel);
	}

	private String getThisHostName()
	{
		try
		{
			InetAddress addr = InetAddress.getLocalHost();
			return addr.getCanonicalHostName();
		}
		catch (UnknownHostException ex)
		{
			logger.error("error: getThisHostName: ", ex);
			// If the local host name cannot be resolved, the loopback literal is advertised
			// instead.
			return "127.0.0.1";
		}

	}
}
