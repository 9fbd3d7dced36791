/*
 * Starts the engine's worker threads and keeps track of them. Each thread is a daemon running the
 * engine loop chosen by a TT_TYPE value, and the threads can later be counted or stopped. Every
 * method is synchronized on the manager, so starting, counting and stopping do not interleave.
 */
package com.mivino.net.p2p.rudp;

import java.util.ArrayList;
import java.util.List;

// The engine's three worker threads.
final class ThreadManager
{
    private final RudpEngine engine;
    private final List<Thread> threads = new ArrayList<Thread>();

    ThreadManager(RudpEngine engine)
    {
        this.engine = engine;
    }

    public synchronized void startThread(int type, String name)
    {
        Runnable loop;
        // Any type other than the callback or receive value runs the send loop, so an unknown
        // value also starts a send loop.
        if(type == SGRudpTypes.TT_TYPE.TT_CALLBACK.value())
        {
            loop = engine::runCallbackLoop;
        }
        else if(type == SGRudpTypes.TT_TYPE.TT_RECEIVE.value())
        {
            loop = engine::runReceiveLoop;
        }
        else
        {
            loop = engine::runSendLoop;
        }
        Thread thread = new Thread(loop, name);
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    // The threads still alive.
    public synchronized int count()
    {
        int alive = 0;
        for(Thread thread : threads)
        {
            if(thread.isAlive())
            {
                alive++;
            }
        }
        return alive;
    }

    /**
     * All threads are interrupted before any join, so they wind down together; each join waits at
     * most one second, and a thread still alive afterwards stays in the list for a later stopAll.
     */
    public synchronized void stopAll()
    {
        for(Thread thread : threads)
        {
            thread.interrupt();
        }
        for(Thread thread : threads)
        {
            try
            {
                thread.join(1000);
            }
            catch (InterruptedException e)
            {
                // Restores the caller's interrupt flag and goes on joining the remaining threads.
                Thread.currentThread().interrupt();
            }
        }
        threads.removeIf(thread -> !thread.isAlive());
    }
}
