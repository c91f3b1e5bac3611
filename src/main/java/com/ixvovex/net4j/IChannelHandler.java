package com.ixvovex.net4j;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * 
 * The channel handler handles the IO event firings raised by the ChannelEventHandler and ChannelSelector to the
 * applications owning the channel.
 * 
 * Applications should register for the ChannelHandler to the channel. Channel then ensures that the
 * ChannelHandler is notified for raw ByteBuffer writes/reads.
 * 
 * channel.setChannelHandler(iChannelHandler);
 */

public interface IChannelHandler {
	/**
	 * Determine if the ChannelHandler has data which needs to be written to the channel.
	 * 
	 * @return
	 */
	boolean hasDataToWrite();

	/**
	 * The ChannelHandler gets notified of the ReadableByteChannel.read( ByteBuffer) and can read
	 * the available number of bytes from the channel.
	 * 
	 * @param theChannel
	 * @throws IOException
	 */
	void onRead(ReadableByteChannel theChannel) throws IOException;

	/**
	 * The ChannelHandler gets notified of the WritableByteChannel.write( ByteBuffer) to the channel
	 * and can write out the number of available bytes to the channel.
	 * 
	 * @param theChannel
	 * @throws IOException
	 */
	void onWrite(WritableByteChannel theChannel) throws IOException;

	/**
	 * The ChannelHander gets notified of the call to IChannel.close.
	 */
	void onClose();

	/**
	 * The ChannelHandler gets notified for any exception less: InternalException.
	 */
	void onError();
}
