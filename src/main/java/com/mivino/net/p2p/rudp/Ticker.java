package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.model.ErrorResult;
import com.mivino.util.CallbackMessage;

import java.util.function.LongConsumer;

/**
 * The poller's handler. A timer key is the session id plus the event's ordinal shifted left by 24.
 */
final class Ticker implements LongConsumer
{
    private final RudpEngine engine;

    Ticker(RudpEngine engine)
    {
        this.engine = engine;
    }

    @Override
    public void accept(long key)
    {
        long sessionId = key & 0xFFFFFFL;
        int event = (int)(key >> 24);
        if(event == SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal())
        {
            // Engine lock, then session lock, as everywhere else.
            engine.lock.lock();
            RudpConnection session = engine.sessionsById.get((int)sessionId);
            if(null == session)
            {
                engine.lock.unlock();
                return;
            }
            session.lock();
            engine.lock.unlock();
            try
            {
                session.checkTimers();
            }
            finally
            {
                session.unlock();
            }
        }
        else if(event == SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TIME_WAIT.ordinal())
        {
            // The session leaves both maps; a newer session registered under the same key stays.
            engine.lock.lock();
            RudpConnection session = engine.sessionsById.remove((int)sessionId);
            if(null != session)
            {
                engine.sessionsByAddress.remove(session.getConnStats(), session);
            }
            engine.lock.unlock();
            engine.postEvent(sessionId, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal());
        }
        else
        {
            // UNSEND or UNRECV ran out before postUnsend or postUnrecv cancelled it.
            ErrorResult errorResult = new ErrorResult();
            errorResult.error = SGRudpError.RUDP_E_RETRANSMIT_TIMEOUT;
            errorResult.connectionId = sessionId;
            CallbackMessage callbackMessage = new CallbackMessage();
            callbackMessage.type = SGRudpTypes.CALLBACK_TYPE.Callback_OnError.value();
            callbackMessage.data = errorResult;
            engine.queueCallback(callbackMessage);
        }
    }
}
