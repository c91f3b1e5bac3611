package com.ixvovex.net4j;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SocketReactor is responsible for Event dispatching of socket related events (connectable/acceptable and
 * readable/writeable)
 *
 * <p>
 * All methods operating on the Selector should be called by the background thread that controls the select() loop
 */
final class SocketReactor implements Runnable, ISocketReactor {

    /**
     * The SocketReactor logger
     */
    private static final Logger logger = LoggerFactory.getLogger(SocketReactor.class);

    /**
     * This inner class represents a command to the socketreactor to register or unregister an IChannelEventSubscriber
     */
    private class CmdItem {
        /**
         * True queues a subscribe, false an unsubscribe.
         */
        public boolean bSubscribe;
        public IChannelEventSubscriber subscriber;

        public CmdItem(boolean b, IChannelEventSubscriber s) {
            this.bSubscribe = b;
            this.subscriber = s;
        }
    }

    /**
     * delay (in ms) of select statement in main loop
     */
    private long m_msSelectDelay;

    /**
     * the selector object
     */
    private Selector selector;

    /**
     * The m_ lock object
     */
    private final Lock m_Lock = new ReentrantLock(true);

    /**
     * The condition that will signal there is a command available for the select reactor Thread
     */
    private final Condition m_condCmdAvailable = m_Lock.newCondition();

    /**
     * The Condition condition that will signal the list of subscribers has changed
     */
    private final Condition m_condSubscribersChanged = m_Lock.newCondition();

    /**
     * List of pending commands
     */
    private List<CmdItem> m_CmdList = new ArrayList<CmdItem>();

    /**
     * The m_ subscribed list
     */
    private List<IChannelEventSubscriber> m_Subscribed = new ArrayList<IChannelEventSubscriber>();

    /**
     * The m_ lst subscribe failed
     */
    private List<IChannelEventSubscriber> m_SubscribeFailed = Collections.synchronizedList(new ArrayList<IChannelEventSubscriber>());

    /**
     * The m_ thread
     */
    private Thread m_Thread;

    /**
     * The m_b keep running
     */
    private boolean m_bKeepRunning;

    /**
     * Instantiates a new socket reactor.
     *
     * @param netConfig the configuration providing the select delay
     */
    public SocketReactor(NetConfig netConfig) {
        // Captured once. A queued command can wait up to this long, since nothing wakes a running
        // select().
        m_msSelectDelay = netConfig.getSocketReactorDelayMs();
        m_bKeepRunning = false;
    }

    /**
     * Start processing; Starts the background thread in which all socket related Events will be processed.
     */
    @Override
    public void startProcessing() {
        logger.trace("Start Processing");
        m_Lock.lock();
        try {
            m_bKeepRunning = true;
            try {
                // The selector is opened before the thread starts, so run() sees it.
                selector = SelectorProvider.provider().openSelector();
            } catch (IOException ex) {
                logger.error("SocketReactor(ctor)", ex);
            }
            m_Thread = new Thread(this);
            // The thread id is only known after construction, so the name is set afterwards.
            m_Thread.setName("SocketReactor[" + m_Thread.getId() + "]");
            m_Thread.start();
        } finally {
            m_Lock.unlock();
        }
        logger.trace("Started Processing");
    }

    /**
     * Stops the background thread in which all socket related Events will be processed
     */
    @Override
    public void stopProcessing() {
        logger.trace("Stopping with processing");
        try {
            m_Lock.lock();
            try {
                // signal thread to leave select;
                m_bKeepRunning = false;
                // Both conditions are signalled. The reactor may be parked waiting for commands,
                // and callers waiting in register or unregister must wake to see that processing
                // stopped.
                m_condCmdAvailable.signal();
                m_condSubscribersChanged.signalAll();
            } finally {
                m_Lock.unlock();

            }

            // The join happens outside the lock. run() re-takes the lock after each select, so
            // joining while holding it would deadlock.
            m_Thread.join();
            m_Thread = null;

            // The selector is closed only after the thread has left its loop.
            selector.close();
        } catch (InterruptedException ex) {
            logger.error("stopProcessing:", ex);
        } catch (IOException ex) {
            logger.error("stopProcessing:", ex);
        }

        logger.trace("stopped processing");
    }

    /**
     * Register.
     *
     * @param ses the s
     */
    @Override
    public void register(IChannelEventSubscriber ses) {
        logger.trace("register");

        // if the calling thread is the selectreactor thread, register directly
        if (Thread.currentThread() == m_Thread) {
            // Will throw if adding fails
            registerSubscriber(ses, true);
            return;
        }

        // adding in another thread; queue a command and wait until the reactor thread handled it
        boolean bSuccess = false;
        boolean bFailed = false;

        // The reactor thread only reads m_CmdList while holding the lock. Awaiting a condition
        // releases the lock, which lets the reactor process the command. The wait ends on success,
        // on failure, or on shutdown.
        m_Lock.lock();
        try {
            m_CmdList.add(new CmdItem(true, ses));
            m_condCmdAvailable.signal();

            bSuccess = m_Subscribed.contains(ses);
            bFailed = m_SubscribeFailed.contains(ses);
            while (!(bSuccess || bFailed) && m_bKeepRunning) {
                // Interrupts do not end the wait. Only a change in the subscriber lists or a
                // shutdown does.
                m_condSubscribersChanged.awaitUninterruptibly();
                bSuccess = m_Subscribed.contains(ses);
                bFailed = m_SubscribeFailed.contains(ses);
            }
        } finally {
            m_Lock.unlock();
        }

        if (bFailed) {
            // The entry is removed so that a later register of the same subscriber waits for its
            // own outcome.
            m_SubscribeFailed.remove(ses);
            throw new InternalException("unable to add new socket");
        }

        // This throws on shutdown even if the registration had already succeeded.
        if (!m_bKeepRunning) // we are closed.....
        {
            throw new InternalException("select reactor is no longer operational");
        }

    }

    /**
     * Register subscriber.
     *
     * @param ses     the s
     * @param bThrow  Will throw if subscriber fails to register
     */
    private void registerSubscriber(IChannelEventSubscriber ses, boolean bThrow) {
        logger.trace("registerSubscriber");

        // only allowed from within the reactor thread
        if (Thread.currentThread() != m_Thread) {
            throw new InternalException("registerSubscriber can only be called from within reactor thread");
        }

        // The reactor is set before the channel is registered, so the subscriber knows its reactor
        // by the time events arrive.
        ses.setReactor(this);
        try {
            // The subscriber becomes the key attachment. run() casts attachments back to
            // IChannelEventSubscriber.
            ses.getSocket().register(selector, ses.getInterestedEvents(), ses);
            m_Subscribed.add(ses);
        } catch (ClosedChannelException ex) {
            logger.error("registerSubscriber:", ex);
            // The direct path from the reactor thread throws. The queued path records the failure
            // so the waiting caller can find it.
            if (bThrow) {
                throw new InternalException("unable to add IChannelEventSubscriber", ex);
            }
            m_SubscribeFailed.add(ses);
        }
        // signalAll, because each waiter checks for its own subscriber.
        m_condSubscribersChanged.signalAll();
    }

    /**
     * Unregister.
     *
     * @param ses the s
     */
    @Override
    public void unregister(IChannelEventSubscriber ses) {
        logger.trace("unregister");

        // if the calling thread is the selectreactor thread, cancel directly
        if (Thread.currentThread() == m_Thread) {
            cancelSubscriber(ses);
            return;
        }

        // removing in another thread; queue a command and wait until the reactor thread handled it
        m_Lock.lock();
        try {
            m_CmdList.add(new CmdItem(false, ses));
            m_condCmdAvailable.signal();

            // A subscriber that was never in m_Subscribed ends the wait at once.
            while (m_Subscribed.contains(ses) && m_bKeepRunning) {
                m_condSubscribersChanged.awaitUninterruptibly();
            }
        } finally {
            m_Lock.unlock();
        }

    }

    /**
     * Removes an IChannelEventSubscriber from the selector and closes its channel; called from within the processing
     * thread
     *
     * @param ses the iChannelEventSubscriber
     */
    private void cancelSubscriber(IChannelEventSubscriber ses) {
        logger.trace("cancelSubscriber");

        // only allowed from within the reactor thread
        if (Thread.currentThread() != m_Thread) {
            throw new InternalException("cancelSubscriber can only be called from within reactor thread");
        }

        ses.setReactor(null);

        SelectableChannel sc = ses.getSocket();
        // The key is null if the channel was never registered with this selector.
        SelectionKey sk = sc.keyFor(selector);
        if ((sk != null) && sk.isValid()) {
            sk.cancel();
        } else {
            logger.debug("cancelSubscriber: Selection key is null or invalid");
        }
        try {
            // The channel is closed whether or not a valid key existed. A close failure is only
            // logged, and the subscriber is removed anyway.
            sc.close();
        } catch (IOException ex) {
            logger.debug("cancelSubscriber: exception caught while closing channel:", ex);
        }
        m_Subscribed.remove(ses);

        m_condSubscribersChanged.signalAll();
    }

    /**
     * Runnable interface; processes (un)subscription requests, waits for channel events and dispatches them to the
     * subscribers until processing is stopped
     */
    @Override
    public void run() {
        logger.trace("enter run");

        // The lock is held for the whole loop except during select(). Other threads can therefore
        // only queue commands while the reactor is selecting or waiting.
        m_Lock.lock();
        try {
            // main loop
            while (m_bKeepRunning) {

                // handle all subscription requests
                if (!m_CmdList.isEmpty()) {
                    // Commands run in queue order, so a subscribe followed by an unsubscribe of
                    // the same subscriber ends unsubscribed.
                    for (CmdItem c : m_CmdList) {
                        if (c.bSubscribe) {
                            registerSubscriber(c.subscriber, false);
                        } else {
                            cancelSubscriber(c.subscriber);
                        }
                    }
                    m_CmdList.clear();
                }

                // With no keys, select() would only spin. Instead the reactor parks until a
                // command is queued or processing stops.
                if (selector.keys().isEmpty()) {
                    // No keys in selector wait for commands
                    m_condCmdAvailable.awaitUninterruptibly();
                    continue;
                }

                // set interest Ops
                for (SelectionKey sk : selector.keys()) {
                    // Interest ops are refreshed on every pass, so a subscriber can change the
                    // events it wants between selects.
                    if (sk.isValid()) {
                        IChannelEventSubscriber ceSub = (IChannelEventSubscriber) sk.attachment();
                        sk.interestOps(ceSub.getInterestedEvents());
                    }
                }
                // wait for new ChannelEvents
                m_Lock.unlock();
                try {
                    // do select
                    selector.select(m_msSelectDelay);
                } catch (IOException ex) {
                    logger.error("select: ", ex);
                } finally {
                    m_Lock.lock();
                }

                for (SelectionKey sk : selector.selectedKeys()) {

                    // dispatch the ready events of valid keys
                    if (sk.isValid()) {
                        IChannelEventSubscriber ceSub = (IChannelEventSubscriber) sk.attachment();

                        try {
                            // A false return or any exception from the subscriber cancels it and
                            // closes its channel.
                            if (!ceSub.doActivatedEvents(sk.readyOps())) {
                                cancelSubscriber(ceSub);
                            }
                        } catch (Exception ex) {
                            logger.error("exception caught while dispatching ChannelEvent", ex);
                            cancelSubscriber(ceSub);
                        }
                    } else {
                        // cancel the subscriber of the invalid key
                        IChannelEventSubscriber ceSub = (IChannelEventSubscriber) sk.attachment();
                        logger.error("invalid sk: " + ceSub);
                        cancelSubscriber(ceSub);
                    }
                }

                // We are done with the current set. Clear the selected keys element-set
                selector.selectedKeys().clear();
            }
        } finally {
            m_Lock.unlock();
        }
        logger.trace("leave run");
    }

}
