package com.ixvovex.net4j;

/**
 * 
 * The channel acceptor processes the inbound socket connection.
 * 
 */

public interface IChannelAcceptor
{
    /**
     * Returns the registration for handling inbound socket requests.
     * 
     * @param iCH
     * @return
     */
    IChannelHandler accept(IChannel iCH);
}
