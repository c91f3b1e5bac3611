/*
 * Runs a loopback TCP echo on one started socket reactor. The server listens on a free port and
 * gives each accepted connection an EchoHandler, which reads into its ring and writes the same
 * bytes back. The client's handler copies whatever arrives into a string shared with main. main
 * sends the joined arguments, polls for up to five seconds until the same byte count has come
 * back, prints it, then closes the client, the server and the reactor.
 */
import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.IChannelHandler;
import com.ixvovex.net4j.IChannelServer;
import com.ixvovex.net4j.ISocketReactor;
import com.ixvovex.net4j.ITransportProtocol;
import com.ixvovex.net4j.Net;
import com.ixvovex.net4j.RingByteBuffer;
import com.ixvovex.net4j.StringWritableByteChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

/**
 * A tcp echo on loopback: the server hands each connection an echo handler over a RingByteBuffer,
 * the client sends the command-line arguments and prints what comes back.
 */
public class EchoExample
{
	/** Echoes every byte read back to the peer. */
	static class EchoHandler implements IChannelHandler
	{
		private final RingByteBuffer m_Buffer = new RingByteBuffer( 4096);

		public void onRead( ReadableByteChannel channel) throws IOException { m_Buffer.readFrom( channel); }
		public boolean hasDataToWrite() { return m_Buffer.hasWriteRemaining(); }
		public void onWrite( WritableByteChannel channel) throws IOException { m_Buffer.writeTo( channel); }
		public void onClose() { }
		public void onError() { }
	}

	public static void main( String[] args) throws Exception
	{
		ISocketReactor reactor = Net.createSocketReactor();
		reactor.startProcessing();
		ITransportProtocol tcp = Net.createTCPTransportProtocol( reactor);
		// Port 0 lets the system pick a free port; getLocalURI then reports the bound port, which
		// the client dials.
		IChannelServer server = tcp.startChannelServer( "tcp://127.0.0.1:0", channel -> new EchoHandler(), null);

		// The client keeps what comes back; the reactor calls its handler, and main reads it.
		final StringWritableByteChannel received = new StringWritableByteChannel();
		// Only onRead is overridden, so the client's ring stays empty and onWrite sends nothing;
		// main writes directly instead.
		IChannel client = tcp.openChannel( server.getLocalURI(), new EchoHandler()
		{
			@Override
			public void onRead( ReadableByteChannel channel) throws IOException
			{
				ByteBuffer buffer = ByteBuffer.allocate( 4096);
				channel.read( buffer);
				buffer.flip();
				synchronized( received) { received.write( buffer); }
			}
		}, null);

		byte[] message = String.join( " ", args).getBytes( StandardCharsets.UTF_8);
		ByteBuffer out = ByteBuffer.wrap( message);
		// A write may accept fewer bytes than remain, so the loop repeats until the buffer is
		// empty.
		while( out.hasRemaining())
		{
			client.getWritableByteChannel().write( out);
		}
		long deadline = System.currentTimeMillis() + 5000;
		String echoed = "";
		// Compares bytes, not chars: "é" is one char but two UTF-8 bytes. With no arguments the
		// message is empty, so nothing is awaited.
		while( echoed.getBytes( StandardCharsets.UTF_8).length < message.length && System.currentTimeMillis() < deadline)
		{
			Thread.sleep( 10);
			synchronized( received) { echoed = received.m_strRecv; }
		}
		System.out.println( echoed);

		client.close();
		server.close();
		reactor.stopProcessing();
	}
}
