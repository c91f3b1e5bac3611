package com.ixvovex.net4j;

/**
 * 
 * The select reactor adds, cancels and closes channel events.
 * 
 * Channels can register themselves through ChannelEventSubscriber on the reactor. The reactor calls
 * doActivatedEvents in case of activity on a subscriber. The identification activity is done
 * using the Java internals of the Selectors and SelectionKeys.
 * 
 */
public interface ISocketReactor
{
    /**
     * Starts the reactor thread; subscribers can only be registered while processing runs.
     */
    void startProcessing();

    void stopProcessing();

    /**
     * Blocks until the reactor has registered the subscriber, failed to, or stopped.
     */
    void register(IChannelEventSubscriber ses);

    void unregister(IChannelEventSubscriber ses);
}
