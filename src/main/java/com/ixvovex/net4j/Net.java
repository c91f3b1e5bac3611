/*
 * Static factories build a socket reactor and TCP or SSL transport protocols that run on a given
 * reactor. The overloads without a NetConfig create a new default NetConfig on every call, so a
 * reactor and protocols made that way do not share one configuration object.
 */
package com.ixvovex.net4j;

import com.ixvovex.net4j.ssl.SSLTransportProtocol;
import com.ixvovex.net4j.tcp.TransportProtocol;

/** Static factory for the socket reactor and transport protocol. */
public class Net
{

	public static ISocketReactor createSocketReactor()
	{
		return new SocketReactor(new NetConfig());
	}

	public static ITransportProtocol createTCPTransportProtocol(ISocketReactor sr)
	{
		return new TransportProtocol(sr, new NetConfig());
	}

	public static ITransportProtocol createSSLTransportProtocol(ISocketReactor sr)
	{
		return new SSLTransportProtocol(sr, new NetConfig());
	}

	public static ISocketReactor createSocketReactor(NetConfig netConfig)
	{
		return new SocketReactor(netConfig);
	}

	public static ITransportProtocol createTCPTransportProtocol(ISocketReactor sr, NetConfig netConfig)
	{
		return new TransportProtocol(sr, netConfig);
	}

	public static ITransportProtocol createSSLTransportProtocol(ISocketReactor sr, NetConfig netConfig)
	{
		return new SSLTransportProtocol(sr, netConfig);
	}
}
