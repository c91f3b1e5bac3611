package com.ixvovex.net4j;

/**
 * The transport protocol specifies the functionality needed to setup and maintain a Channel over a
 * specific transport protocol.
 * 
 * For instance, opening socket connections to remote network endpoints. These network endpoints can
 * be specified as URLs.
 * 
 */
public interface ITransportProtocol {
    /**
     * Returns the name of this transport protocol, as used to tell the TCP and SSL implementations
     * apart.
     */
    String getName();

    /** Creates a new ChannelServer listening to that address. */
    IChannelServer startChannelServer(String channelURI, IChannelAcceptor registration, String channelProperties);

    /** Creates a new Channel to the ChannelServer listening to that address. */
    IChannel openChannel(String channelURI, IChannelHandler registration, String channelProperties);
}
