/*
 * Resolves a URI's host to all of its IP addresses and connects a SocketChannel to the first one
 * that succeeds, in the order the resolver returns them. resolveToIpList builds one URI per
 * address and keeps the scheme, user info, port, path, query and fragment. createSocketChannel
 * applies the NetConfig buffer sizes before each connect, and failures surface as
 * InternalException.
 */
package com.ixvovex.net4j;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class NetUtil
{
	public static SocketChannel createSocketChannel( URI theURI, NetConfig netConfig) throws InternalException
	{
		List<URI> uriList = resolveToIpList( theURI);
		SocketChannel socketChannel = null;
		for (URI uri: uriList)
		{
			try
			{
				socketChannel = SocketChannel.open();
				socketChannel.socket().setTcpNoDelay(true);
				socketChannel.socket().setReceiveBufferSize( netConfig.getSocketBufferSize());
				socketChannel.socket().setSendBufferSize( netConfig.getSocketBufferSize());
				// The channel is still blocking here, so the connect completes or fails before the
				// next line, and only then is non-blocking mode set.
				socketChannel.connect( new InetSocketAddress( uri.getHost(), uri.getPort()));
				socketChannel.configureBlocking(false);	
			} catch( IOException | RuntimeException ex)
			{
				if( null != socketChannel)
				{
					try
					{
						socketChannel.close();
					} catch (IOException closeEx)
					{
						// The next address is tried regardless.
					}
				}
				// Reset so that a channel from a failed last attempt is not returned, since a null
				// after the loop means every address failed.
				socketChannel = null;
				continue;
			}
			break;
		}
		// None of the resolved addresses could be connected:
		if( null == socketChannel)
		{
			throw new InternalException( "while connecting to: " + theURI.toString());
		}
		return socketChannel;

	}

	/** Resolves the URI indicating the id-address to various ip-addresses as IP based URI's.
	 * 
	 * @param theConnectURI
	 * @return
	 */
	public static List<URI> resolveToIpList( URI theConnectURI)
	{
		List<URI> newURIList = new ArrayList<URI>();

		// getHost is null for an opaque or path-only URI, which has nothing to resolve.
		if( null == theConnectURI.getHost())
		{
			throw new InternalException( "Cannot resolve URI without hostname: " + theConnectURI.toString());
		}

		InetAddress[] addressArray = null;
		try
		{
			addressArray = InetAddress.getAllByName( theConnectURI.getHost());
		} catch (UnknownHostException ex)
		{
			throw new InternalException( "Unknown host: " + theConnectURI.getHost(), ex);
		}

		for( InetAddress address:addressArray)
		{
			try
			{
				URI newURI = new URI( 	
						theConnectURI.getScheme(), 
						theConnectURI.getUserInfo(), 
						address.getHostAddress(), 
						theConnectURI.getPort(), 
						theConnectURI.getPath(), 
						theConnectURI.getQuery(), 
						theConnectURI.getFragment());
				newURIList.add(newURI);
			}
			catch (URISyntaxException ex)
			{
				throw new InternalException( ex.getMessage());
			}
		}

		return newURIList;
	}	
}
