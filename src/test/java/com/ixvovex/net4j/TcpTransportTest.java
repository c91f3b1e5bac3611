/*
 * Integration tests for the TCP transport. Each test gets a freshly started reactor, which is
 * stopped afterwards. Servers listen on loopback port 0, with TestPeer handlers that echo on the
 * server side and collect text on the client side. The tests check the URIs both ends report, how
 * connections close, how failures to connect surface, and how the server reacts to accept events
 * and to a stopped reactor.
 */
package com.ixvovex.net4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.net4j.tcp.ServerChannel;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TcpTransportTest
{
	private ISocketReactor m_Reactor;
	private ITransportProtocol m_Tcp;

	@BeforeEach
	void start()
	{
		m_Reactor = Net.createSocketReactor();
		m_Reactor.startProcessing();
		m_Tcp = Net.createTCPTransportProtocol( m_Reactor);
	}

	@AfterEach
	void stop()
	{
		m_Reactor.stopProcessing();
	}

	@Test
	void echoesBytesBothWaysWithLoopbackURIs() throws Exception
	{
		AtomicReference<IChannel> accepted = new AtomicReference<>();
		IChannelServer server = m_Tcp.startChannelServer( "tcp://127.0.0.1:0", channel -> {
			// The acceptor runs on the reactor's thread, so the channel is handed to the test
			// thread through an AtomicReference. By the time the echo has arrived, the acceptor
			// has already run.
			accepted.set( channel);
			return new TestPeer( true);
		}, null);
		// The reported URI carries the bound port, not 0; the pattern also rejects a leading zero.
		assertTrue( server.getLocalURI().matches( "tcp://127\\.0\\.0\\.1:[1-9][0-9]*"), server.getLocalURI());

		TestPeer client = new TestPeer( false);
		IChannel channel = m_Tcp.openChannel( server.getLocalURI(), client, null);
		client.send( "hello reactor");
		assertEquals( "hello reactor", client.awaitReceived( 13));

		assertEquals( server.getLocalURI(), channel.getRemoteURI());
		// Each end's local URI is the other end's remote URI.
		assertEquals( channel.getLocalURI(), accepted.get().getRemoteURI());
		assertTrue( channel.getLocalURI().startsWith( "tcp://127.0.0.1:"));
		channel.close();
		server.close();
	}

	@Test
	void acceptorReturningNullClosesTheConnection() throws Exception
	{
		// When the acceptor returns null instead of a handler, the server closes the accepted
		// connection. The client sees this as onClose.
		IChannelServer server = m_Tcp.startChannelServer( "tcp://127.0.0.1:0", channel -> null, null);
		TestPeer client = new TestPeer( false);
		m_Tcp.openChannel( server.getLocalURI(), client, null);
		assertTrue( client.awaitClose());
		server.close();
	}

	@Test
	void peerCloseReachesOnClose() throws Exception
	{
		TestPeer serverSide = new TestPeer( true);
		IChannelServer server = m_Tcp.startChannelServer( "tcp://127.0.0.1:0", channel -> serverSide, null);
		TestPeer client = new TestPeer( false);
		IChannel channel = m_Tcp.openChannel( server.getLocalURI(), client, null);
		client.send( "x");
		assertEquals( "x", client.awaitReceived( 1));
		channel.close();
		// Closing the client's channel reaches the server-side handler's onClose.
		assertTrue( serverSide.awaitClose());
		server.close();
	}

	@Test
	void openingWhereNothingListensOrAMalformedURIFails() throws Exception
	{
		int port;
		// The socket is bound to a free port and then closed, so nothing listens there when the
		// test connects.
		try( ServerSocket socket = new ServerSocket( 0))
		{
			port = socket.getLocalPort();
		}
		RuntimeException refused = assertThrows( RuntimeException.class,
				() -> m_Tcp.openChannel( "tcp://127.0.0.1:" + port, new TestPeer( false), null));
		// A refused connection and a host containing a space both fail with the same message.
		assertEquals( "could not connect", refused.getMessage());
		RuntimeException malformed = assertThrows( RuntimeException.class,
				() -> m_Tcp.openChannel( "tcp://bad host:1", new TestPeer( false), null));
		assertEquals( "could not connect", malformed.getMessage());
	}

	@Test
	void serverWithEmptyHostListensOnAllAddresses() throws Exception
	{
		TestPeer serverSide = new TestPeer( true);
		// An empty host binds all addresses, so the server can still be reached on 127.0.0.1.
		IChannelServer server = m_Tcp.startChannelServer( "tcp://:0", channel -> serverSide, null);
		int port = URI.create( server.getLocalURI()).getPort();
		TestPeer client = new TestPeer( false);
		IChannel channel = m_Tcp.openChannel( "tcp://127.0.0.1:" + port, client, null);
		client.send( "any");
		assertEquals( "any", client.awaitReceived( 3));
		channel.close();
		server.close();
	}

	@Test
	void acceptEventWithNoPendingConnectionKeepsTheServer() throws Exception
	{
		try( ServerSocketChannel socket = ServerSocketChannel.open())
		{
			socket.bind( new InetSocketAddress( "127.0.0.1", 0));
			socket.configureBlocking( false);
			// Built directly, without a reactor, and no client connects, so the accept event finds
			// no pending connection.
			ServerChannel server = new ServerChannel( "tcp", socket, channel -> null, new NetConfig());
			// true means the server stays open after the empty accept.
			assertTrue( server.doActivatedEvents( SelectionKey.OP_ACCEPT));
		}
	}

	@Test
	void registeringAfterStopFails()
	{
		m_Reactor.stopProcessing();
		assertThrows( InternalException.class,
				() -> m_Tcp.startChannelServer( "tcp://127.0.0.1:0", channel -> null, null));
		// Restarted so that stopProcessing in @AfterEach acts on a running reactor, as it does in
		// every other test.
		m_Reactor.startProcessing();
	}
}
