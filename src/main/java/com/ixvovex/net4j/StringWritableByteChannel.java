/*
 * Collects every written buffer, decoded as UTF-8, into one growing string; the channel reports
 * itself always open and close has no effect.
 */
package com.ixvovex.net4j;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class StringWritableByteChannel implements WritableByteChannel {
	public String m_strRecv = new String() ;
	
	public int write(ByteBuffer src) throws IOException {
		int startPosition = src.position() ;
		Charset charset = Charset.forName("UTF8") ;
		final CharsetDecoder decoder = charset.newDecoder() ;
		// decode consumes all remaining bytes of src, moving its position to its limit, and throws
		// on malformed UTF-8.
		CharBuffer chars = decoder.decode(src) ;
		String decoded = chars.toString() ;
		m_strRecv = m_strRecv + decoded ;
		return src.position() - startPosition ;
	}

	public boolean isOpen() {
		return true ;
	}
	
	public void close() throws IOException {
	}
}
