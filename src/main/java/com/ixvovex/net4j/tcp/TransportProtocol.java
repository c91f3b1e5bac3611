/*
 * Implements the "tcp" transport. openChannel connects to a URI and registers a client Channel
 * with the shared reactor. startChannelServer binds a non-blocking listening socket and registers
 * a ServerChannel, which passes new connections to the given acceptor. Both methods turn every
 * failure into an unchecked RuntimeException, and neither reads the options argument.
 */
package com.ixvovex.net4j.tcp;

import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.IChannelAcceptor;
import com.ixvovex.net4j.IChannelHandler;
import com.ixvovex.net4j.IChannelServer;
import com.ixvovex.net4j.ISocketReactor;
import com.ixvovex.net4j.ITransportProtocol;
import com.ixvovex.net4j.NetConfig;
import com.ixvovex.net4j.NetUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.eclipse.jetty.util.IO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportProtocol implements ITransportProtocol
{
	private static Logger logger = LoggerFactory.getLogger(TransportProtocol.class);

	private ISocketReactor	 	m_SocketReactor;
	private NetConfig netConfig;
	
	public TransportProtocol( ISocketReactor socketReactor,NetConfig netConfig)
	{
		m_SocketReactor = socketReactor;
		this.netConfig = netConfig;
	}

	@Override
	public String getName()
	{
		return  "tcp";
	}

	@Override
	public IChannel openChannel(String uri, IChannelHandler channelHandler, String options)
	{
		Channel tcpChannel = null;

		try
		{
			URI theURI = null;
			try
			{
				theURI = new URI( uri);
			}
			catch (URISyntaxException se)
			{
				logger.error("mal formed uri: " + se);
				throw new RuntimeException("malformed URI", se);
			}

			SocketChannel socketChannel = NetUtil.createSocketChannel(theURI,netConfig);
			tcpChannel = new Channel("tcp",socketChannel);
			tcpChannel.setChannelHandler(channelHandler);
			m_SocketReactor.register(tcpChannel);

			return tcpChannel;
		}
		catch (Exception ex)
		{
			// Any failure in the try block, including the malformed-URI exception thrown above,
			// ends up here and is rethrown as "could not connect".
			logger.error("could not connect: ", ex);
			throw new RuntimeException("could not connect", ex);
		}

	}

	@Override
	public IChannelServer startChannelServer(String uri, IChannelAcceptor connectionAcceptor, String options)
	{
		ServerChannel srvChannel = null;
		ServerSocketChannel serverSocketChannel = null;

		try
		{
			URI theURI = null;
			try
			{
				theURI = new URI( uri);
			}
			catch (URISyntaxException se)
			{
				logger.error("mal formed uri: " + se);
				throw new RuntimeException("malformed URI", se);
			}
			
			// Port 0 is kept when the URI names no port, which makes the bind pick a free
			// ephemeral port.
			int port= 0;

			// with an empty host the URI parser reports no port, so read it from the authority
		    String authority = theURI.getAuthority();
		    if (authority != null && authority.startsWith(":") && !authority.contains("@")) 
		    {
		    	logger.trace("manualy detecting port with empty host on '{}'",authority);
		    	port = Integer.parseInt(authority.substring(1));
		    }
			
			if (theURI.getPort() >= 0)
			{
				port = theURI.getPort();
			}
			
			String strHost  = theURI.getHost();
			
			InetSocketAddress bindAddr = null;
			// With no host, the socket binds to the wildcard address on every local interface.
			if ( "".equals(strHost) || strHost  == null )
			{
				bindAddr = new InetSocketAddress( port);
			}
			else
			{
				bindAddr = new InetSocketAddress( theURI.getHost(), port);
			}

			serverSocketChannel = ServerSocketChannel.open();
			// Address reuse is set before bind, where it takes effect, so a restart can rebind a
			// port that is still in TIME_WAIT.
			serverSocketChannel.socket().setReuseAddress(true);
			serverSocketChannel.socket().bind(bindAddr);
			// A selector accepts only channels in non-blocking mode, so this must be set before
			// registering.
			serverSocketChannel.configureBlocking(false);
			
			srvChannel = new ServerChannel("tcp", serverSocketChannel, connectionAcceptor,netConfig);
			m_SocketReactor.register(srvChannel);
			
			return srvChannel;
		}
		catch (IOException ex)
		{
			logger.error("could not connect: ", ex);
			// Both failure paths close the listening socket, which is still null if the failure
			// came before open, and then rethrow.
			IO.close(serverSocketChannel);
			throw new RuntimeException("could not connect", ex);
		}
		catch (RuntimeException ex)
		{
			IO.close(serverSocketChannel);
			throw ex;
		}

	}

}
