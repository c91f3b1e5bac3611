package com.ixvovex.net4j;

import java.nio.channels.WritableByteChannel;

/**
 * 
 * IChannel specifies the channel which handles the network in-bound and outbound transfers between
 * raw ByteBuffers and the Net4J Channel Layer, which is channel opened by client that can send and
 * receive raw ByteBuffers.
 * 
 * User code can write out raw ByteBuffers to the socket through the channel. Output Packet queueing
 * etc is the responsibility of the user.
 * 
 * Users have to register as ChannelHandler to the channel in order to receive handler events for
 * the input and output of the raw buffers.
 */

public interface IChannel
{
    /**
     * Returns an URI describing the locale connection end-point.
     * 
     * @return
     */
    String getLocalURI();

    /**
     * Returns an URI describing the remote connection end-point.
     * 
     * @return
     */
    String getRemoteURI();

    /**
     * Returns a string representation for the Socket instance.
     * 
     * @return
     */
    String toString();

    /**
     * Closes the socket and unlink the Socket from its reactor.
     */
    void close();

    /**
     * Returns the current registered ChannelHandler.
     * 
     * @return
     */
    IChannelHandler getChannelHandler();

    /**
     * Registers a ChannelHandler to started processing the raw network I/O through his channel.
     * 
     * @param iCH
     */
    void setChannelHandler(IChannelHandler iCH);

    /**
     * Returns the channel where the ChannelHandler can write outbound raw buffers to.
     * 
     * @return
     */
    WritableByteChannel getWritableByteChannel();
}
