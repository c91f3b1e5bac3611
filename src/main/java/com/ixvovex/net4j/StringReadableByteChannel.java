/*
 * Serves a fixed string as bytes, one per char, keeping the read position across calls; the open
 * flag only feeds isOpen.
 */
package com.ixvovex.net4j;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class StringReadableByteChannel implements ReadableByteChannel {
	public int m_nCurPos ;
	public String m_strText ;
	public boolean m_bIsOpen ;
	
	public StringReadableByteChannel(String strText, boolean bIsOpen) {
		this.m_strText = strText ;
		this.m_bIsOpen = bIsOpen ;
		this.m_nCurPos = 0 ;
	}
	
	public int read(ByteBuffer dst) throws IOException {
		int initialPos = m_nCurPos ;
		while ( (m_nCurPos<m_strText.length()) && (dst.remaining() > 0) ) {
			// The cast keeps only a char's low 8 bits, so 'A' (65) gives byte 65.
			byte b = (byte) m_strText.charAt(m_nCurPos) ;
			dst.put(b) ;
			m_nCurPos++ ;
		}
		// Yields 0 once the text is used up.
		return m_nCurPos - initialPos ;
	}

	public boolean isOpen() {
		return m_bIsOpen ;
	}

	public void close() throws IOException {
		m_bIsOpen = false ;
	}
}
