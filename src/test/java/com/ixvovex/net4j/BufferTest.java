/*
 * Unit tests for RingByteBuffer and NetUtil.resolveToIpList. The ring tests use an 8-byte ring fed
 * and drained through string-backed channels, so reads and writes wrap past the end of its
 * storage.
 */
package com.ixvovex.net4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.channels.Channels;
import java.util.List;

import org.junit.jupiter.api.Test;

class BufferTest
{
	@Test
	void ringBufferKeepsOrderAcrossTheWrapAround() throws Exception
	{
		RingByteBuffer ring = new RingByteBuffer( 8);
		StringWritableByteChannel out = new StringWritableByteChannel();
		assertEquals( 6, ring.readFrom( new StringReadableByteChannel( "abcdef", true)));
		assertEquals( 6, ring.writeTo( out));
		assertFalse( ring.hasWriteRemaining());

		StringReadableByteChannel in = new StringReadableByteChannel( "ghijklmnopq", true);
		// The ring is empty, but its position is at 6 of 8. One call fills only the 2 bytes up to
		// the end ("gh"); the next call wraps and takes 6 more ("ijklmn"), which leaves the ring
		// full.
		assertEquals( 2, ring.readFrom( in));
		assertEquals( 6, ring.readFrom( in));
		assertFalse( ring.hasReadRemaining());
		// Writing also stops at the end of the storage, so only "gh" goes out; that frees 2 bytes
		// for "op".
		assertEquals( 2, ring.writeTo( out));
		assertTrue( ring.hasReadRemaining());
		assertEquals( 2, ring.readFrom( in));
		while( ring.hasWriteRemaining())
		{
			ring.writeTo( out);
		}
		// The "q" was never read, because the ring had no room for it.
		assertEquals( "abcdefghijklmnop", out.m_strRecv);

		// end of stream adds nothing to the ring
		assertEquals( -1, ring.readFrom( Channels.newChannel( new ByteArrayInputStream( new byte[ 0]))));
		assertFalse( ring.hasWriteRemaining());
		// The total of 16 bytes is a multiple of 8, so the ring sits back at its start and "rs"
		// fits in one call.
		assertEquals( 2, ring.readFrom( new StringReadableByteChannel( "rs", true)));
		assertEquals( 2, ring.writeTo( out));
		assertEquals( "abcdefghijklmnoprs", out.m_strRecv);
	}

	@Test
	void resolvingReplacesOnlyTheHost() throws Exception
	{
		// Each resolved address replaces only the host: the scheme, the port and the path are
		// kept, as the loop checks.
		List<URI> uris = NetUtil.resolveToIpList( URI.create( "tcp://localhost:1234/path"));
		assertFalse( uris.isEmpty());
		for( URI uri : uris)
		{
			assertEquals( "tcp", uri.getScheme());
			assertEquals( 1234, uri.getPort());
			assertEquals( "/path", uri.getPath());
			assertNotEquals( "localhost", uri.getHost());
			assertTrue( InetAddress.getByName( uri.getHost()).isLoopbackAddress());
		}
		// "tcp:/path" has no host, so there is nothing to resolve.
		assertThrows( InternalException.class, () -> NetUtil.resolveToIpList( URI.create( "tcp:/path")));
	}
}
