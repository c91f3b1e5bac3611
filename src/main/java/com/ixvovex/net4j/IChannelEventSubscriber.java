package com.ixvovex.net4j;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * 
 * A channel event subscriber subscribes itself on the reactor.
 * 
 * Channels calls get/setReactor to register themselves on the reactor. Unless registered as
 * subscriber to the reactor, ChannelEvent firings to this subscriber as identified by the result of
 * getInterestedEvents() will be ignored.
 * 
 */
public interface IChannelEventSubscriber {

	/**
	 * Socket is readable.
	 */
	int OP_READ = SelectionKey.OP_READ;

	/**
	 * Socket is writable.
	 */
	int OP_WRITE = SelectionKey.OP_WRITE;

	/**
	 * Connection operation is completed.
	 */
	int OP_CONNECT = SelectionKey.OP_CONNECT;

	/**
	 * Accept operation is completed.
	 */
	int OP_ACCEPT = SelectionKey.OP_ACCEPT;

	/**
	 * Gets the reactor of the channel.
	 * 
	 * @return Returns the reactor which is responsible for raising the event for this channel.
	 */
	ISocketReactor getReactor();

	/**
	 * Reactor is undefined until it is by the Socket register to process the events.
	 * 
	 * @param reactor
	 */
	void setReactor(ISocketReactor reactor);

	/**
	 * The socket which the channel selector triggers IO requests for.
	 * 
	 * @return
	 */
	SelectableChannel getSocket();

	/**
	 * Returns channel events which user subscribed to. Method doActivatedEvents() will only
	 * be called for subscribed events.
	 * 
	 * @return
	 */
	int getInterestedEvents();

	/**
	 * Processes event for receiver side.
	 * 
	 * @param iReadyOps
	 * @return Returns false if event could not be processed.
	 */
	boolean doActivatedEvents(int iReadyOps);
}
