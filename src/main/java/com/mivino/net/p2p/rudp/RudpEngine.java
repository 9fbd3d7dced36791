/*
 * Runs a reliable-UDP engine that carries many sessions over datagrams passed in through
 * onReceivePacket and sent out through the listener's sendTo. start launches three worker threads
 * that drain lock-free queues. The receive loop routes each parsed datagram to its session, or
 * opens a new one from a SYN that matches a listening entry. The send loop writes queued
 * datagrams, and the callback loop hands results to the listener while no lock is held. Sessions
 * are indexed twice, by ConnStats (address plus rand) and by a 16-bit id from nextSeqId; both maps
 * and the id counter are used under the engine lock, and a session's own lock is taken only after
 * it. Per-session timers live in the Poller, keyed by session id plus event number shifted left 24
 * bits.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.lang.ByteUtil;
import com.mivino.net.SGNetError;
import com.mivino.net.p2p.rudp.model.AcceptResult;
import com.mivino.net.p2p.rudp.model.ConnectResult;
import com.mivino.net.p2p.rudp.model.ErrorResult;
import com.mivino.net.p2p.rudp.model.NetAddress;
import com.mivino.net.p2p.rudp.model.Packet;
import com.mivino.net.p2p.rudp.model.PacketHeader;
import com.mivino.net.p2p.rudp.model.ReceiveEvent;
import com.mivino.net.p2p.rudp.model.RecvNotice;
import com.mivino.net.p2p.rudp.model.RecvBuffer;
import com.mivino.net.p2p.rudp.model.RecvResult;
import com.mivino.net.p2p.rudp.model.SendResult;
import com.mivino.util.CallbackMessage;
import com.mivino.util.Poller;
import com.mivino.util.Preconditions;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public final class RudpEngine implements RudpService
{
    public static RudpFactory factory = new RudpFactoryImpl();
    
    /**
     * Gets every result callback and performs the actual datagram writes for the send loop. start
     * requires it to be set, and the loops skip a step whenever it is null.
     */
    protected RudpListener listener = null;
    /**
     * The session made by the most recent createSession call. connect and listen register this
     * object, so createSession must run before each of them; if it has never run, connect and
     * listen fail with a NullPointerException.
     */
    protected RudpConnection lastSession = null;
    /**
     * Next candidate session id, kept in 0..65535 by nextSeqId and read and written only under the
     * engine lock.
     */
    protected long seqCounter = 0;
    
    protected ThreadManager threadManager = null;
    protected Poller poller = null;
    protected Ticker ticker = null;
    
    /**
     * Volatile because start and reset write it on the caller's thread while the three worker
     * loops read it as their exit condition.
     */
    protected volatile boolean running = false;
    
    /**
     * Filled by queueCallback and drained by the callback thread; the concurrent queue lets
     * producers add entries without the engine lock.
     */
    private Queue<CallbackMessage> callbackQueue = null;
    /**
     * Filled by queueSend and drained by the send thread, which hands each entry to
     * listener.sendTo.
     */
    private Queue<QueuedSend> sendQueue = null;
    /**
     * Filled by onReceivePacket with parsed datagrams and drained by the receive thread.
     */
    private Queue<ReceiveEvent> receiveQueue = null;
    
    /**
     * Connect and the receive loop look entries up with newly built ConnStats objects, so a match
     * depends on ConnStats equality rather than on identity. A listening entry is keyed by an
     * empty NetAddress plus its rand.
     */
    HashMap<ConnStats, RudpConnection> sessionsByAddress = null;
    /**
     * Keyed by the int form of the 16-bit session id. This map also serves as the set of ids that
     * nextSeqId must skip.
     */
    HashMap<Integer, RudpConnection> sessionsById = null;
    
    // Logging is disabled; the caller position is only collected.
    public static void logCaller(String file, String function, int line)
    {
        Object[] args = {file, function, line};
    }
    
    // Debug hooks; intentionally empty.
    public static void debugTrace()
    {
    }
    
    public static void debugDump()
    {
    }
    
    public static void debugFlush()
    {
    }
    
    /**
     * Builds every shared structure up front. No thread or timer runs until start, and the
     * ThreadManager and Ticker are given this engine.
     */
    public RudpEngine()
    {
        lock = new ReentrantLock();
        
        callbackQueue = new ConcurrentLinkedQueue<CallbackMessage>();
        sendQueue = new ConcurrentLinkedQueue<QueuedSend>();
        receiveQueue = new ConcurrentLinkedQueue<ReceiveEvent>();
        
        sessionsByAddress = new HashMap<ConnStats, RudpConnection>();
        sessionsById = new HashMap<Integer, RudpConnection>();
        
        threadManager = new ThreadManager(this);
        poller = new Poller();
        ticker = new Ticker(this);
    }
    
    /**
     * Brings the engine to a stopped, empty state; start calls it first, and stop and a failed
     * poller start call it too. Sessions are only dropped from the maps here: close is not called
     * on them.
     */
    private void reset()
    {
        // Cleared first so that each worker loop leaves at its next check of running.
        running = false;
        poller.stop();
        try
		{
			// The workers sleep 1 ms between drains, so a one-second pause gives them time to see
			// running as false before stopAll runs. An interrupt is printed and shutdown goes on.
			Thread.sleep(1000);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
        threadManager.stopAll();
        
        // The maps are guarded by the engine lock, so they are cleared under it like every other
        // access.
        lock.lock();
        try
        {
            callbackQueue.clear();
            sendQueue.clear();
            receiveQueue.clear();
            sessionsByAddress.clear();
            sessionsById.clear();
        }
        finally
        {
            lock.unlock();
        }
    }
    
    /**
     * Scans upward from seqCounter, modulo 65536, for the first id that sessionsById does not
     * hold, then returns it and moves the counter one past it. For example, with the counter at 5
     * and ids 5 and 6 in use, it returns 7 and leaves the counter at 8. Callers hold the engine
     * lock, because the method reads the map and changes seqCounter.
     */
    private long nextSeqId()
    {
        long nextId = -1L;
        // The id just before the starting point; reaching it while it is still taken ends the
        // scan.
        long lastId = (seqCounter - 1L) % 65536L;
        while(true)
        {
            seqCounter %= 65536L;
            if(seqCounter == -1L)
            {
                if(seqCounter == lastId)
                {
                    return nextId;
                }
                seqCounter++;
                seqCounter %= 65536L;
            }
            // A free id is taken, and the counter wraps from 65535 back to 0.
            if(!sessionsById.containsKey((int)seqCounter))
            {
                nextId = seqCounter++;
                seqCounter %= 65536L;
                break;
            }
            // The id is in use. If it is lastId, the scan has come all the way round, and nextId
            // stays -1.
            if(lastId == seqCounter++)
            {
                nextId = -1L;
                break;
            }
        }

        // The result is checked here, and the receive loop also tests for -1 itself before using
        // an id.
        Preconditions.check(-1L != nextId);
        return nextId;
    }

    /**
     * Opens an outgoing session to destAddr with inputRand, using the object from the last
     * createSession call. Returns the new session id, or -1 when a session for the same address
     * and rand exists that has not been asked to close. Everything runs under the engine lock.
     */
    public final long connect(NetAddress destAddr, short inputRand)
    {
        long result = -1L;
        lock.lock();
        try
        {
            ConnStats stats = new ConnStats();
            stats.set(destAddr, inputRand);
            
            // The key is built from the destination and rand, so a second connect to the same pair
            // finds the first session.
            RudpConnection session = sessionsByAddress.get(stats);
            if(null != session)
            {
                session.lock();
                try
                {
                    // A live session for this key is left as it is, and the call fails.
                    if(!session.isCloseRequested())
                    {
                        logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                        return -1L;
                    }
                    
                    // The state test relies on the declaration order of RUDP_STATUS, so any state
                    // declared after SS_ESTABLISHED counts here. In that case the old session's
                    // tick timer is cancelled and its entries are removed, which frees the key and
                    // the old id.
                    if(session.getState().ordinal() > SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED.ordinal())
                    {
                        ConnStats oldStats = session.getConnStats();
                        int oldSockId = session.getConnectionId();
                        postEvent(oldSockId, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal());
                        sessionsByAddress.remove(oldStats);
                        sessionsById.remove(oldSockId);
                    }
                }
                finally
                {
                    session.unlock();
                }
            }
            
            // The id is set on the session before session.connect is called, so the connection can
            // use it from the start.
            result = nextSeqId();
            session = lastSession;
            lastSession.setConnectionId(result);
            session.connect(destAddr, inputRand, result);
            // Receive and send times both start at the moment of connecting, so an idle timer
            // measures from here.
            long now = System.currentTimeMillis();
            session.setRecvTime(now);
            session.setSendTime(now);
            
            // The session is registered under both maps after setup; until this point the receive
            // loop cannot route a datagram to it.
            sessionsByAddress.put(stats, session);
            sessionsById.put((int)result, session);
        }
        finally
        {
            lock.unlock();
        }
        
        return result;
    }
    
    /**
     * This registers the session made by the last createSession call in SS_LISTEN under the empty
     * address and inputRand, and returns its new id. A SYN from an unknown peer with that rand is
     * then accepted into a new session, which the listener learns of through onAccept.
     */
    public final long listen(short inputRand)
    {
        long result = -1L;
        lock.lock();
        try
        {
            ConnStats stats = new ConnStats();
            stats.set(new NetAddress(), inputRand);
            PacketHeader header = new PacketHeader();
            // The rand goes into the header's port field, the same field the receive loop later
            // uses to find this listening entry.
            header.port = inputRand;
            
            result = nextSeqId();
            // The listening session is registered with the empty address, not a peer address, so
            // it matches only the wildcard key built in the receive loop.
            lastSession.acceptConnection(stats.endpoint.address, result, header, System.currentTimeMillis());
            
            sessionsByAddress.put(stats, lastSession);
            sessionsById.put((int)result, lastSession);
        }
        finally
        {
            lock.unlock();
        }
        
        return result;
    }
    
    /**
     * Queues one datagram for the send thread and returns at once. The array reference is stored
     * as given, so its bytes are read later on the send thread.
     */
    public final void queueSend(NetAddress destAddr, byte[] dataBuf, int dataSize)
    {
        QueuedSend sendBuffer = new QueuedSend(this);
        sendBuffer.data = dataBuf;
        sendBuffer.size = dataSize;
        sendBuffer.address = destAddr;
        
        // No lock is needed, because the queue is concurrent; the datagram is dropped later if no
        // listener is set.
        sendQueue.offer(sendBuffer);
    }
    
    @Override
    public final void onReceivePacket(NetAddress address, byte[] buffer, int offset, int size)
    {
        Preconditions.check(null != buffer && size > 0);
        
        // Datagrams shorter than the 12-byte header, or whose range would run past the array, are
        // dropped. For example, a buffer of length 50 with size 40 allows offsets 0 through 10
        // only.
        if(null == buffer || size < 12 || offset < 0 || offset > buffer.length - size)
        {
            logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            return;
        }
        
        // 12-byte header: flags, connection id, seq, ack, window
        PacketHeader recvHeader = new PacketHeader();
        // flags is at byte 0 and port at byte 1, each one byte long.
        recvHeader.flags = ByteUtil.readByte(buffer, offset);
        recvHeader.port = ByteUtil.readByte(buffer, offset + 1);
        // seq and ack are 4-byte ints at +2 and +6, and window is a 2-byte short at +10, which
        // ends the header at byte 12.
        recvHeader.seq = ByteUtil.readInt(buffer, offset + 2);
        recvHeader.ack = ByteUtil.readInt(buffer, offset + 6);
        recvHeader.window = ByteUtil.readShort(buffer, offset + 10);
        
        ReceiveEvent event = null;
        if(size >= 0)
        {
            event = new ReceiveEvent();
            event.status = SGNetError.SUCCESS.ordinal();
            event.packet = new Packet();
            // Packet.data receives the whole datagram, header included, and the payload starts at
            // dataOffset 12. A 40-byte datagram gives length 40 and dataLength 28.
            event.packet.length = size;
            event.packet.dataLength = size - 12;
            event.packet.dataOffset = 12;
            event.packet.header = recvHeader;
            event.packet.data = new byte[event.packet.length];
            System.arraycopy(buffer, offset, event.packet.data, 0, size);
            // The routing key pairs the sender's address with the port byte from the header,
            // matching the key that connect and listen register.
            event.key = new ConnStats();
            event.key.set(address, event.packet.header.port);
        }
        else if(size == SGNetError.FAIL.ordinal())
        {
            event = new ReceiveEvent();
            event.packet = null;
            event.status = SGNetError.FAIL.ordinal();
        }
        else
        {
            logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            return;
        }

        // Only events with a copied packet reach the queue, so the receive loop can rely on
        // event.packet being present.
        receiveQueue.offer(event);
    }
    
    /**
     * The only way into the callback thread; each message is handled later, in arrival order.
     */
    public final void queueCallback(CallbackMessage callback)
    {
        callbackQueue.offer(callback);
    }

    @Override
    public final boolean start()
    {
        // Returns true only when the poller and all three worker threads have started; a call
        // while already running changes nothing and returns false.
        boolean ret = false;
        if(running)
        {
            logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        else
        {
            // reset is called even on the first start, so queues and maps always begin empty.
            reset();
            // Threads that survived stopAll block the start, so two sets of workers never run
            // together.
            if(threadManager.count() > 0)
            {
                logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            else
            {
                Preconditions.check(null != listener);
                // running is set before the poller and the threads start, because each loop exits
                // at once if it reads false.
                running = true;
                
                // The Ticker is installed as the poller's handler before the poller starts, so
                // every scheduled timer fires into it.
                poller.setHandler(ticker);
                if (false == poller.start())
                {
                    logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                    // A failed poller start undoes the partial start; reset sets running back to
                    // false.
                    reset();
                }
                else
                {
                    // Callback, receive and send threads are started only after the poller is up.
                    threadManager.startThread(SGRudpTypes.TT_TYPE.TT_CALLBACK.value(), "CALLBACK_THREAD");
                    threadManager.startThread(SGRudpTypes.TT_TYPE.TT_RECEIVE.value(), "RECV_THREAD");
                    threadManager.startThread(SGRudpTypes.TT_TYPE.TT_SEND.value(), "SEND_THREAD");
                    
                    ret = true;
                }
            }
        }
        
        return ret;
    }

    /**
     * Asks a session to close: its timers are cancelled and it is shut down. It is unregistered
     * only once it has reached SS_CLOSED. Returns the result of shutdown, or false for an unknown
     * id or a session already asked to close.
     */
    public final boolean close(long dwSessionID)
    {
        boolean ret = false;
        lock.lock();
        
        RudpConnection session = sessionsById.get((int)dwSessionID);
        if(null == session)
        {
            lock.unlock();
            logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        else
        {
            // The session lock is taken before the engine lock is released, so the session cannot
            // be removed between the lookup and the locking.
            session.lock();
            lock.unlock();
            
            // A second close on the same session does nothing and returns false.
            if(session.isCloseRequested())
            {
                session.unlock();
                logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            else
            {
                session.requestClose();
                // postEvent cancels timers rather than scheduling them. These three calls cancel
                // the session's UNSEND, UNRECV and TIME_WAIT timers.
                postEvent(dwSessionID, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal());
                postEvent(dwSessionID, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal());
                postEvent(dwSessionID, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TIME_WAIT.ordinal());
                // Also cancels any timer keyed with an event number from RUDP_EVENT_BASE up to 31
                // for this session.
                for(int i = SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal(); i < 32; i++)
                {
                    poller.cancel(dwSessionID + (i << 24));
                }
                
                ret = session.shutdown();
                // The map entries are removed only once shutdown has reached SS_CLOSED. Otherwise
                // the session stays registered under both its id and its address.
                if(session.getState().ordinal() == SGRudpTypes.RUDP_STATUS.SS_CLOSED.ordinal())
                {
                    ConnStats stats = session.getConnStats();
                    // The session lock is released before the engine lock is taken again. No path
                    // here waits for the engine lock while holding a session lock, because every
                    // other path takes the engine lock first.
                    session.unlock();
                    lock.lock();
                    
                    sessionsByAddress.remove(stats);
                    sessionsById.remove((int)dwSessionID);
                    lock.unlock();
                    
                    // The tick timer is cancelled last, after both map entries are gone.
                    postEvent(dwSessionID, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal());
                }
                else
                {
                    session.unlock();
                    logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        }
        return ret;
    }

    /**
     * Passes eventId to the session's setRecvRequest. Returns false for an unknown id or for any
     * state declared after SS_ESTABLISHED.
     */
    public final boolean sendEvent(long dwSessionID, int eventId)
    {
        boolean ret = false;
        lock.lock();
        
        RudpConnection session = sessionsById.get((int)dwSessionID);
        if(null == session)
        {
            lock.unlock();
        }
        else
        {
            session.lock();
            lock.unlock();
            // The same ordinal ordering rule as in connect decides which states are refused.
            if(session.getState().ordinal() > SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED.ordinal())
            {
                session.unlock();
                logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            else
            {
                ret = session.setRecvRequest(eventId);
                session.unlock();
            }
        }
        return ret;
    }

    // Timer keys combine the event id (shifted by 24 bits) with the session id.
    public final boolean postEvent(long dwSessionID, long eventId)
    {
        boolean ret = false;
        // Event numbers must be below RUDP_EVENT_BASE, or the call fails its check and returns
        // false. For example, session 7 and event 2 give key 7 + 2 × 16,777,216 = 33,554,439. Ids
        // below 65,536 fit in the low 24 bits, so keys for different events never collide.
        if(eventId >= SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal())
        {
            Preconditions.check(false);
        }
        else
        {
            // Cancels the timer with that key and returns whether the poller cancelled one.
            ret = poller.cancel(dwSessionID + (eventId << 24));
        }
        return ret;
    }

    public final boolean postEventTimed(long dwSessionID, long eventId, long delayTime, long intervalTime, boolean forever)
    {
        boolean ret = false;
        if(eventId >= SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal())
        {
            Preconditions.check(false);
        }
        else
        {
            // Schedules the timer after delayTime, repeating every intervalTime when forever is
            // true. It is built with the same key as postEvent, so postEvent can cancel it.
            ret = poller.schedule(dwSessionID + (eventId << 24), delayTime, null, null, intervalTime, forever, null);
        }
        return ret;
    }

    /**
     * Hands data to an open session. Returns true once sendData has been called, and false for an
     * unknown id or a state other than SS_ESTABLISHED or SS_CLOSE_WAIT.
     */
    public final boolean send(long dwSessionID, byte[] dataBuf, long dwDataSize, Object param)
    {
        boolean ret = false;
        lock.lock();
        
        RudpConnection session = sessionsById.get((int)dwSessionID);
        if(null == session)
        {
            lock.unlock();
            logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        else
        {
            session.lock();
            lock.unlock();
            
            SGRudpTypes.RUDP_STATUS status = session.getState();
            if((status.ordinal() == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED.ordinal()) || (status.ordinal() == SGRudpTypes.RUDP_STATUS.SS_CLOSE_WAIT.ordinal()))
            {
                // The data always starts at offset 0, and dwDataSize is narrowed to int.
                session.sendData(dataBuf, 0, (int)dwDataSize, param);
                // Recording the send time here marks the session as active for any idle check
                // based on it.
                session.setSendTime(System.currentTimeMillis());
                session.unlock();
                ret = true;
            }
            else
            {
                session.unlock();
                logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }
        return ret;
    }

    @Override
    public final boolean setListener(RudpListener rudpListener)
    {
        listener = rudpListener;
        return true;
    }
    
    @Override
    public final boolean removeSession(RudpRemoval removal)
    {
    	Preconditions.check(null != removal);

    	// The maps are touched only under the engine lock. The session leaves the address map, is
    	// released (its close by id still finds it, so an established one sends its FIN), then
    	// leaves the id map and its tick is cancelled. The method returns false in every case.
    	lock.lock();
    	if(sessionsByAddress.containsKey(removal.getConnStats()))
    	{
    		// The engine lock is released around connection.close, so that close can take locks of
    		// its own without holding the engine lock.
    		RudpConnection connection = sessionsByAddress.remove(removal.getConnStats());
    		lock.unlock();
    		connection.close();
    		lock.lock();
    		// The two-argument remove deletes the id entry only while it still maps to this same
    		// connection.
    		sessionsById.remove(connection.getConnectionId(), connection);
    		// The tick timer is cancelled only after the session has left both maps.
    		postEvent(connection.getConnectionId(), SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal());
    	}
    	lock.unlock();
    	
        return false;
    }

    @Override
    public final boolean stop()
    {
        // reset handles all teardown, so stop always reports true.
        reset();
        return true;
    }

    /**
     * Arms a one-shot UNSEND timer for the session, first due after 15 seconds. An id of -1 is
     * rejected, and the call returns false.
     */
    public final boolean requestResend(long sessionId)
    {
        boolean ret = false;
        if(sessionId == -1L)
        {
            logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        else
        {
            ret = postEventTimed(sessionId, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal(), 15000L, 15000L, false);
        }
        return ret;
    }

    @Override
    public final RudpRemoval createSession()
    {
        // Replaces lastSession each time it is called; the new object is not registered until
        // connect or listen.
        lastSession = new RudpConnection(this);
        return lastSession;
    }
    
    /**
     * Arms a one-shot UNRECV timer for the session, due after 75 seconds. An id of -1 is rejected,
     * and the call returns false.
     */
    public final boolean waitForRecv(long sessionId)
    {
        boolean ret = false;
        if(sessionId == -1L)
        {
            logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        else
        {
            ret = postEventTimed(sessionId, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal(), 75000L, 75000L, false);
        }
        return ret;
    }

    /**
     * Body of the send thread. It drains every queued datagram, sleeps 1 ms, and repeats until
     * running is cleared or the thread is interrupted.
     */
    protected final void runSendLoop()
    {
        System.out.println("[THREAD] ThreadSend is start!");
        while(running)
        {
            while(running)
            {
                QueuedSend sendBuffer = sendQueue.poll();
                if(null != sendBuffer)
                {
                    // Without a listener the polled datagram is discarded, not requeued.
                    if (null != listener)
                    {
                        listener.sendTo(sendBuffer.address, sendBuffer.data, sendBuffer.size);
                    }
                }
                else
                {
                    break;
                }
            }
            
            try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
        }
        
        System.out.println("[THREAD] ThreadSend is stop!");
    }
    
    /**
     * Cancels the session's UNSEND timer through postEvent.
     */
    public final boolean postUnsend(long sessionID)
    {
        boolean ret = false;
        if(sessionID == -1L)
        {
            logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        else
        {
            ret = postEvent(sessionID, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal());
        }
        return ret;
    }

    /**
     * Body of the receive thread. Each queued event is routed under the engine lock to its
     * session's onPacketReceived, and the session lock is held during that call.
     */
    protected final void runReceiveLoop()
    {
        System.out.println("[THREAD] ThreadReceive is start!");
        while(running)
        {
            while(running)
            {
                ReceiveEvent event = receiveQueue.poll();
                if (null != event)
                {
                    lock.lock();
                    RudpConnection session = sessionsByAddress.get(event.key);
                    if (null == session)
                    {
                        // A SYN from an unknown key is matched to a listening entry and turned
                        // into a new session. Other datagrams, and a SYN with no matching
                        // listener, are dropped.
                        PacketHeader header = event.packet.header;
                        // A datagram for an unknown key can open a session only if it carries SYN
                        // and passes isSynPacket; any other datagram is dropped.
                        if ((header.flags & SGRudpTypes.RUDPControlFlags.CF_SYN.value()) != SGRudpTypes.RUDPControlFlags.CF_SYN.value())
                        {
                            lock.unlock();
                            logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                        }
                        else if(!RudpConnection.isSynPacket(event.packet))
                        {
                            lock.unlock();
                            logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                        }
                        else
                        {
                            ConnStats stats = new ConnStats();
                            // The lookup uses the wildcard key that listen registered: an empty
                            // address with the header's port byte.
                            stats.set(new NetAddress(), header.port);
                            // With no sessions at all, no listening entry can exist, so the SYN is
                            // dropped early.
                            if (0 == sessionsByAddress.size())
                            {
                                lock.unlock();
                                logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                            else
                            {
                                RudpConnection session2 = sessionsByAddress.get(stats);
                                if (null == session2)
                                {
                                    lock.unlock();
                                    logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                                else
                                {
                                    // The entry found must be in SS_LISTEN; this holds as long as
                                    // only listen registers empty-address keys.
                                    Preconditions.check(session2.getState() == SGRudpTypes.RUDP_STATUS.SS_LISTEN);
                                    session = new RudpConnection(this);
                                    // The id comes from nextSeqId under the engine lock. On -1 the
                                    // new session is dropped unregistered.
                                    long id = nextSeqId();
                                    if (-1L == id)
                                    {
                                        lock.unlock();
                                        logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }
                                    else
                                    {
                                        // The accepted session is keyed by the peer's own address
                                        // and port, so later datagrams from that peer reach it
                                        // directly.
                                        session.acceptConnection(event.key.endpoint.address, id, header, System.currentTimeMillis());
                                        sessionsByAddress.put(event.key, session);
                                        sessionsById.put((int)id, session);
                                        // The new session is locked before the engine lock is
                                        // released, so the SYN is processed before any other
                                        // thread can reach it.
                                        session.lock();
                                        lock.unlock();
                                        session.onPacketReceived(event.packet);
                                        session.unlock();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // For a known session, the lock passes from the engine to the session
                        // before onPacketReceived runs.
                        session.lock();
                        lock.unlock();
                        session.onPacketReceived(event.packet);
                        session.unlock();
                    }
                }
                else
                {
                    break;
                }
            }
            
            try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
        }
        
        System.out.println("[THREAD] ThreadReceive is stop!");
    }

    /**
     * Guards sessionsByAddress, sessionsById and seqCounter. Code that needs a session lock takes
     * this lock first, looks the session up, locks it, and then releases this one.
     */
    ReentrantLock lock = null;
    
    /**
     * Cancels the session's UNRECV timer through postEvent.
     */
    public final boolean postUnrecv(long sessionID)
    {
        boolean ret = false;
        if(sessionID == -1L)
        {
            logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        else
        {
            ret = postEvent(sessionID, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal());
        }
        return ret;
    }

    /**
     * Body of the callback thread. Each message is sent to the listener method that matches its
     * type, and the engine and session locks are not held while the listener runs.
     */
    protected final void runCallbackLoop()
    {
    	System.out.println("[THREAD] ThreadCallback is start!");
        while(running)
        {
            while(running)
            {
                CallbackMessage callback = callbackQueue.poll();
                if (null != callback)
                {
                    // A message whose data has the wrong type for its tag is skipped silently.
                    if(callback.type == SGRudpTypes.CALLBACK_TYPE.Callback_OnError.value())
                    {
                        if(callback.data instanceof ErrorResult)
                        {
                            ErrorResult errParam = (ErrorResult)callback.data;
                            if(null != listener)
                            {
                                listener.onError(errParam.error, errParam.connectionId);
                            }
                            lock.lock();
                            RudpConnection session = sessionsById.get((int)errParam.connectionId);
                            if(null == session)
                            {
                                lock.unlock();
                            }
                            else
                            {
                                lock.unlock();
                                if(null != session.getHandler())
                                {
                                    session.getHandler();
                                }
                            }
                        }
                    }
                    else if(callback.type == SGRudpTypes.CALLBACK_TYPE.Callback_OnAccept.value())
                    {
                        if(callback.data instanceof AcceptResult)
                        {
                            AcceptResult accParam = (AcceptResult)callback.data;
                            if(null != listener)
                            {
                                // The accept result carries the peer address and rand, so the
                                // listener can tell which listening entry produced the session.
                                listener.onAccept(accParam.error, accParam.connectionId, accParam.endpoint.address, accParam.endpoint.rand);
                            }
                        }
                    }
                    else if(callback.type == SGRudpTypes.CALLBACK_TYPE.Callback_OnConnect.value())
                    {
                        if(callback.data instanceof ConnectResult)
                        {
                            ConnectResult conParam = (ConnectResult)callback.data;
                            if(null != listener)
                            {
                                listener.onConnect(conParam.error, conParam.connectionId);
                            }
                            lock.lock();
                            RudpConnection session = sessionsById.get((int)conParam.connectionId);
                            if(null == session)
                            {
                                lock.unlock();
                            }
                            else
                            {
                                lock.unlock();
                                if(null != session.getHandler())
                                {
                                    session.getHandler();
                                }
                            }
                        }
                    }
                    else if(callback.type == SGRudpTypes.CALLBACK_TYPE.Callback_OnSend.value())
                    {
                        if(callback.data instanceof SendResult)
                        {
                            SendResult sendParam = (SendResult)callback.data;
                            if(null != listener)
                            {
                                listener.onSend(sendParam.error, sendParam.connectionId);
                            }
                            lock.lock();
                            RudpConnection session = sessionsById.get((int)sendParam.connectionId);
                            if(null == session)
                            {
                                lock.unlock();
                            }
                            else
                            {
                                lock.unlock();
                                if(null != session.getHandler())
                                {
                                    session.getHandler();
                                }
                            }
                        }
                    }
                    else if(callback.type == SGRudpTypes.CALLBACK_TYPE.Callback_OnRecv.value())
                    {
                        if(callback.data instanceof RecvResult)
                        {
                            RecvResult recvParam = (RecvResult)callback.data;
                            SGRudpError errorCode = recvParam.error;
                            long sessionId = recvParam.sessionId;
                            Packet packet = recvParam.packet;
                            Object param = recvParam.param;
                            long dataSize = recvParam.dataSize;
                            
                            // The payload is everything after the 12-byte header: a packet of
                            // length 40 gives 28 bytes, starting at packet.dataOffset.
                            long recvSize = packet.length - 12;
                            if(null != listener)
                            {
                                // The listener sees the data first and its return value is ignored
                                // here; the session then consumes the segment.
                                listener.onRecv(errorCode, sessionId, packet.data, packet.dataOffset, (int)recvSize);
                            }
                            lock.lock();
                            RudpConnection session = sessionsById.get((int)sessionId);
                            if(null == session)
                            {
                                lock.unlock();
                            }
                            else
                            {
                                // The user context, the size and the consumption of the segment
                                // are all applied under the session lock, after the session has
                                // been looked up again by id.
                                session.lock();
                                lock.unlock();
                                session.setUserContext(param);
                                session.setUserParam(dataSize);
                                if(null != session.getHandler())
                                {
                                    session.getHandler();
                                }
                                session.consumeRecvSegment(packet);
                                session.unlock();
                            }
                        }
                    }
                    else if(callback.type == SGRudpTypes.CALLBACK_TYPE.Callback_OnRecvNotice.value())
                    {
                        if(callback.data instanceof RecvNotice)
                        {
                            RecvNotice recvNotice = (RecvNotice)callback.data;
                            SGRudpError errorCode = recvNotice.error;
                            long sessionId = recvNotice.connectionId;
                            lock.lock();
                            RudpConnection session = sessionsById.get((int)sessionId);
                            if(null == session)
                            {
                                lock.unlock();
                                logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                            else
                            {
                                session.lock();
                                lock.unlock();
                                // The buffer is taken under the session lock. With nothing
                                // buffered, the notice is dropped.
                                RecvBuffer recvBuffer = session.takeRecvBuffer();
                                if(null == recvBuffer)
                                {
                                    session.unlock();
                                    logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                                else
                                {
                                    // The session lock is released before the callbacks, so the
                                    // listener and the handler can call back into the engine.
                                    session.unlock();
                                    boolean bLoop = false;
                                    while(!bLoop)
                                    {
                                    	Preconditions.check(null != recvBuffer.data);
                                    	
                                        if(null != listener)
                                        {
                                            // The listener returns how many bytes it consumed, and
                                            // offset and length move by that amount. With
                                            // offset 0 and length 100, consuming 40 leaves
                                            // offset 40 and length 60.
                                            int recvedSize = listener.onRecv(errorCode, sessionId, recvBuffer.data, (int)recvBuffer.offset, (int)recvBuffer.length);
                                            // The listener may not consume more than remains; what
                                            // it consumes moves offset forward and shrinks length
                                            // by the same amount.
                                            Preconditions.check(recvBuffer.length >= recvedSize);
                                            	
                                            recvBuffer.offset += recvedSize;
                                            recvBuffer.length -= recvedSize;
                                        }
                                        // The handler consumes from the same buffer after the
                                        // listener, starting from the offset the listener left.
                                        if(null != session.getHandler())
                                        {
                                            SessionHandler handler = session.getHandler();
                                            int recvedSize = handler.onRecvNotice();
                                            Preconditions.check(recvBuffer.length >= recvedSize);
                                            
                                            recvBuffer.offset += recvedSize;
                                            recvBuffer.length -= recvedSize;
                                        }
                                        lock.lock();
                                        // The session is looked up again, because close or
                                        // removeSession may have removed it while no lock was
                                        // held. If it is gone, the buffer is dropped and the loop
                                        // ends.
                                        session = sessionsById.get((int)sessionId);
                                        if(null == session)
                                        {
                                            lock.unlock();
                                            bLoop = true;
                                            recvBuffer.data = null;
                                            logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                        }
                                        else
                                        {
                                            session.lock();
                                            lock.unlock();
                                            // drainRecvBuffer receives the current buffer back and
                                            // returns the next one, or null to end the loop.
                                            recvBuffer = session.drainRecvBuffer(recvBuffer);
                                            if(null == recvBuffer)
                                            {
                                                bLoop = true;
                                            }
                                            session.unlock();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // An unknown callback type fails the check, and the message is discarded.
                        Preconditions.check(false);
                    }
                }
                else
                {
                    break;
                }
            }
            
            try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
        }
        
        System.out.println("[THREAD] ThreadCallback is stop!");
    }

    @Override
    public final boolean isRunning()
    {
        return running;
    }

    // The session's state, looked up as send does, or null when no session has that id.
    private SGRudpTypes.RUDP_STATUS stateOf(long dwSessionID)
    {
        SGRudpTypes.RUDP_STATUS status = null;
        lock.lock();
        RudpConnection session = sessionsById.get((int)dwSessionID);
        if(null == session)
        {
            lock.unlock();
        }
        else
        {
            session.lock();
            lock.unlock();
            status = session.getState();
            session.unlock();
        }
        return status;
    }

    public final boolean isOpen(long dwSessionID)
    {
        // False both for an unknown id and for any state other than SS_ESTABLISHED.
        return stateOf(dwSessionID) == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED;
    }

    public final boolean isFinished(long dwSessionID)
    {
        SGRudpTypes.RUDP_STATUS status = stateOf(dwSessionID);
        // An id with no session counts as finished, as do sessions in SS_CLOSED or SS_TIME_WAIT.
        return null == status || status == SGRudpTypes.RUDP_STATUS.SS_CLOSED || status == SGRudpTypes.RUDP_STATUS.SS_TIME_WAIT;
    }

    public final boolean hasError(long dwSessionID)
    {
        // True only for a registered session in SS_ABORTED; an unknown id gives false.
        return stateOf(dwSessionID) == SGRudpTypes.RUDP_STATUS.SS_ABORTED;
    }

    public final boolean isRemoteClosed(long dwSessionID)
    {
        // True only for a registered session in SS_CLOSE_WAIT, the other state in which send still
        // accepts data.
        return stateOf(dwSessionID) == SGRudpTypes.RUDP_STATUS.SS_CLOSE_WAIT;
    }
}
