package com.ixvovex.net4j.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.IChannelAcceptor;
import com.ixvovex.net4j.IChannelServer;
import com.ixvovex.net4j.ISocketReactor;
import com.ixvovex.net4j.ITransportProtocol;
import com.ixvovex.net4j.Net;
import com.ixvovex.net4j.NetConfig;
import com.ixvovex.net4j.TestPeer;

import windows.WindowsRootProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Paths;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The limit covers every test. Running each test in a separate thread lets the timeout end a test
 * that blocks on a handshake.
 */
@Timeout( value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SslTransportTest
{
	static final String KEYSTORE = resource( "server.p12");
	/**
	 * Options are "key = value" pairs separated by semicolons. Tests append more pairs, such as ";
	 * CRLFile = ...".
	 */
	static final String OPTIONS = "KeystoreFile = " + KEYSTORE + "; KeystorePassword = password";

	private ISocketReactor m_Reactor;
	private ITransportProtocol m_Ssl;

	static String resource( String name)
	{
		try
		{
			// Going through a URI decodes escaped characters such as spaces in the path. A missing
			// resource makes getResource return null, which ends up as IllegalStateException.
			return Paths.get( SslTransportTest.class.getResource( "/" + name).toURI()).toString();
		}
		catch( Exception ex)
		{
			throw new IllegalStateException( ex);
		}
	}

	@BeforeEach
	void start()
	{
		m_Reactor = Net.createSocketReactor();
		m_Reactor.startProcessing();
		m_Ssl = Net.createSSLTransportProtocol( m_Reactor);
	}

	@AfterEach
	void stop()
	{
		m_Reactor.stopProcessing();
	}

	/** Starts an ssl server on loopback and returns its port. */
	private int startServer( IChannelAcceptor acceptor)
	{
		IChannelServer server = m_Ssl.startChannelServer( "ssl://127.0.0.1:0", acceptor, OPTIONS);
		assertTrue( server.getLocalURI().startsWith( "ssl://127.0.0.1:"), server.getLocalURI());
		return URI.create( server.getLocalURI()).getPort();
	}

	@Test
	void echoesBytesBothWaysAndCloseReachesTheServer() throws Exception
	{
		TestPeer serverSide = new TestPeer( true);
		int port = startServer( channel -> serverSide);
		TestPeer client = new TestPeer( false);
		IChannel channel = m_Ssl.openChannel( "ssl://localhost:" + port, client, OPTIONS);
		assertTrue( channel.getRemoteURI().startsWith( "ssl://"));
		client.send( "hello world");
		assertEquals( "hello world", client.awaitReceived( 11));
		client.send( "again");
		// The received text accumulates, so the expected length is 11 + 5 = 16.
		assertEquals( "hello worldagain", client.awaitReceived( 16));
		assertTrue( channel.getWritableByteChannel().isOpen());
		channel.close();
		// close shuts the writable channel at once, before the server has seen the close.
		assertFalse( channel.getWritableByteChannel().isOpen());
		assertTrue( serverSide.awaitClose());
	}

	@Test
	void bytesBeyondTheHandlersBufferAreHandedOnLater() throws Exception
	{
		int port = startServer( channel -> new TestPeer( true));
		// A ring larger than a TLS record, so the server decrypts more than its 4096 ring takes.
		TestPeer client = new TestPeer( false, 32768);
		m_Ssl.openChannel( "ssl://localhost:" + port, client, OPTIONS);
		// 2000 copies of 10 chars make 20000 bytes. That is more than one TLS record, whose
		// plaintext is at most 16384 bytes, and far more than the server's 4096-byte ring can take
		// in one read.
		String message = String.join( "", Collections.nCopies( 2000, "0123456789"));
		client.send( message);
		assertEquals( message, client.awaitReceived( message.length()));
	}

	@Test
	void serverSpeakingRightAfterTheHandshakeIsReceivedWhole() throws Exception
	{
		// Two records, the first larger than the client's 4096 read buffer, follow the server's
		// last handshake record into the client's first read.
		String message = String.join( "", Collections.nCopies( 2000, "0123456789"));
		// 8000 bytes in the first buffer and 12000 in the second. Both are larger than the
		// client's 4096-byte read buffer.
		ByteBuffer first = ByteBuffer.wrap( message.substring( 0, 8000).getBytes());
		ByteBuffer second = ByteBuffer.wrap( message.substring( 8000).getBytes());
		int port = startServer( channel -> new TestPeer( true)
		{
			@Override
			public boolean hasDataToWrite()
			{
				// While the first buffer still has bytes, the second does too, so this reports
				// data until everything is written. The server starts writing as soon as the
				// reactor asks after the handshake. The inherited ring is never used here.
				return second.hasRemaining();
			}

			@Override
			public void onWrite( WritableByteChannel out) throws IOException
			{
				// Each call writes from the first buffer until it is drained, then from the
				// second.
				out.write( first.hasRemaining() ? first : second);
			}
		});
		TestPeer client = new TestPeer( false);
		m_Ssl.openChannel( "ssl://localhost:" + port, client, OPTIONS);
		assertEquals( message, client.awaitReceived( message.length()));
	}

	@Test
	void hostNameTheCertificateDoesNotNameIsRefused() throws Exception
	{
		TestPeer serverSide = new TestPeer( true);
		int port = startServer( channel -> serverSide);
		RuntimeException ex = assertThrows( RuntimeException.class,
				() -> m_Ssl.openChannel( "ssl://127.0.0.1:" + port, new TestPeer( false), OPTIONS));
		assertEquals( "could not connect", ex.getMessage());
		// the refused connection is closed, and the server sees it
		assertTrue( serverSide.awaitClose());
	}

	@Test
	void clientLeavingDuringTheHandshakeDoesNotHoldUpTheNext() throws Exception
	{
		int port = startServer( channel -> new TestPeer( true));
		// A plain TCP connection that closes before sending any TLS bytes. The next client must
		// still get a full handshake and its echo.
		new Socket( "127.0.0.1", port).close();
		TestPeer client = new TestPeer( false);
		m_Ssl.openChannel( "ssl://localhost:" + port, client, OPTIONS);
		client.send( "next");
		assertEquals( "next", client.awaitReceived( 4));
	}

	@Test
	void clientHelloArrivingInPiecesIsAnswered() throws Exception
	{
		int port = startServer( channel -> new TestPeer( true));
		// Only TLSv1.2 is enabled, so that one wrap of an empty source yields the whole
		// ClientHello. Afterwards, hello.position() is its length.
		SSLEngine engine = SSLContext.getDefault().createSSLEngine();
		engine.setUseClientMode( true);
		engine.setEnabledProtocols( new String[] { "TLSv1.2"});
		ByteBuffer hello = ByteBuffer.allocate( engine.getSession().getPacketBufferSize());
		engine.wrap( ByteBuffer.allocate( 0), hello);
		try( Socket socket = new Socket( "127.0.0.1", port))
		{
			// The 10 bytes cover the 5-byte record header but not the whole record. The pause lets
			// the server read this partial hello before the rest arrives.
			socket.getOutputStream().write( hello.array(), 0, 10);
			Thread.sleep( 200);
			socket.getOutputStream().write( hello.array(), 10, hello.position() - 10);
			// 0x16: a handshake record, the server's hello
			assertEquals( 0x16, socket.getInputStream().read());
		}
	}

	@Test
	void revocationListDecidesTheConnection() throws Exception
	{
		int port = startServer( channel -> new TestPeer( true));
		// Both revocation lists are checked against the same server. With revoked.crl the
		// connection is refused; with not-revoked.crl the echo goes through.
		assertThrows( RuntimeException.class, () -> m_Ssl.openChannel( "ssl://localhost:" + port,
				new TestPeer( false), OPTIONS + "; CRLFile = " + resource( "revoked.crl")));
		TestPeer client = new TestPeer( false);
		m_Ssl.openChannel( "ssl://localhost:" + port, client, OPTIONS + "; CRLFile = " + resource( "not-revoked.crl"));
		client.send( "ok");
		assertEquals( "ok", client.awaitReceived( 2));
	}

	@Test
	void clientWithoutKeystoreTrustsTheSystemRoots() throws Exception
	{
		// The provider makes a "Windows-ROOT" key store available on any system. That store reads
		// the file named by javax.net.ssl.trustStore, which is set here to the server's own key
		// store. With null options, the client has no key store of its own, so the connection
		// succeeds only if the client trusts that store.
		Security.addProvider( new WindowsRootProvider());
		// setProperty returns the previous value, or null if the property was unset; the finally
		// block restores it.
		String store = System.setProperty( "javax.net.ssl.trustStore", KEYSTORE);
		String password = System.setProperty( "javax.net.ssl.trustStorePassword", "password");
		try
		{
			int port = startServer( channel -> new TestPeer( true));
			TestPeer client = new TestPeer( false);
			m_Ssl.openChannel( "ssl://localhost:" + port, client, null);
			client.send( "roots");
			assertEquals( "roots", client.awaitReceived( 5));
		}
		finally
		{
			restoreProperty( "javax.net.ssl.trustStore", store);
			restoreProperty( "javax.net.ssl.trustStorePassword", password);
			// The provider is removed by its name, so later tests never see it.
			Security.removeProvider( WindowsRootProvider.NAME);
		}
	}

	private static void restoreProperty( String key, String value)
	{
		// null means the property was unset. Clearing it restores that state, whereas
		// System.setProperty would throw NullPointerException on a null value.
		if( value == null)
		{
			System.clearProperty( key);
		}
		else
		{
			System.setProperty( key, value);
		}
	}

	@Test
	void silentClientIsDroppedAfterTheHandshakeTimeout() throws Exception
	{
		NetConfig config = new NetConfig();
		// The 300 ms timeout applies only to the protocol built from this config; it shares the
		// test's reactor.
		config.setHandshakeTimeoutMs( 300);
		IChannelServer server = Net.createSSLTransportProtocol( m_Reactor, config)
				.startChannelServer( "ssl://127.0.0.1:0", channel -> new TestPeer( true), OPTIONS);
		TestPeer plain = new TestPeer( false);
		int port = URI.create( server.getLocalURI()).getPort();
		// A plain TCP client never sends a ClientHello. The SSL server drops it after 300 ms, and
		// the client sees onClose well within awaitClose's five seconds.
		Net.createTCPTransportProtocol( m_Reactor).openChannel( "tcp://127.0.0.1:" + port, plain, null);
		assertTrue( plain.awaitClose());
	}

	@Test
	void serverWithoutAUsableKeyStoreIsRefused()
	{
		// Without a KeystoreFile, the server is refused.
		assertThrows( RuntimeException.class,
				() -> m_Ssl.startChannelServer( "ssl://127.0.0.1:0", channel -> null, "KeystorePassword = password"));
		// A key store file opened with the wrong password is refused too.
		assertThrows( RuntimeException.class,
				() -> m_Ssl.startChannelServer( "ssl://127.0.0.1:0", channel -> null, "KeystoreFile = " + KEYSTORE + "; KeystorePassword = wrong"));
	}

	@Test
	void optionsRoundTripWithDefaults()
	{
		// A null options string gives the defaults: PKCS12, and empty key store and CRL paths.
		SSLOptions defaults = SSLOptions.fromString( null);
		assertEquals( "PKCS12", defaults.getKeystoreType());
		assertEquals( "", defaults.getKeystoreFile());
		assertEquals( "", defaults.getCRLFile());

		SSLOptions options = SSLOptions.fromString( "KeystoreFile = a.jks; KeystoreType = JKS; KeystorePassword = p; KeyManagerPassword = k; CRLFile = c.crl");
		// Whatever serializeToString writes, fromString reads back as the same five values.
		SSLOptions again = SSLOptions.fromString( options.serializeToString());
		assertEquals( "a.jks", again.getKeystoreFile());
		assertEquals( "JKS", again.getKeystoreType());
		assertEquals( "p", again.getKeystorePassword());
		assertEquals( "k", again.getKeyManagerPassword());
		assertEquals( "c.crl", again.getCRLFile());
	}

	@Test
	void hostnameRules() throws Exception
	{
		// A name without a wildcard must match exactly, ignoring case.
		assertTrue( HostnameValidator.serverNameMatches( "LocalHost", "localhost"));
		assertFalse( HostnameValidator.serverNameMatches( "localhost", "otherhost"));
		// A wildcard covers exactly one leftmost label, ignoring case. It does not cover two
		// labels, the bare domain, or a name directly under a one-label suffix such as "*.com".
		assertTrue( HostnameValidator.serverNameMatches( "*.example.com", "www.Example.com"));
		assertFalse( HostnameValidator.serverNameMatches( "*.example.com", "a.www.example.com"));
		assertFalse( HostnameValidator.serverNameMatches( "*.example.com", "example.com"));
		assertFalse( HostnameValidator.serverNameMatches( "*.com", "example.com"));

		// its first alternative name is an otherName, then the IP address
		try( InputStream in = SslTransportTest.class.getResourceAsStream( "/ip-san.pem"))
		{
			Certificate cert = CertificateFactory.getInstance( "X.509").generateCertificate( in);
			// The IP address is found even though it is not the first alternative name, and only
			// an exact address matches.
			assertTrue( HostnameValidator.subjectHostnameMatches( cert, "127.0.0.1"));
			assertFalse( HostnameValidator.subjectHostnameMatches( cert, "127.0.0.2"));
		}
	}
}
