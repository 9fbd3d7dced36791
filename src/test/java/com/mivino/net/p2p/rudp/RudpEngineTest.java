/*
 * Runs RudpEngine instances against each other over real loopback UDP sockets, each wrapped in a
 * UdpPeer that logs the engine's callbacks as text lines. Sessions open either by simultaneous
 * open (connectPair, both ends sending to each other under RAND) or through a listener
 * (listenOnB); tests then check connection, data delivery, close handshakes, timers and the
 * engine's session maps. Some tests subclass UdpPeer and override sendTo to drop, hold or record
 * datagrams by their flag byte and sequence number, forcing loss, reordering and retransmission.
 * All waiting goes through UdpPeer.await on the log or awaitTrue polling, both limited to ten
 * seconds.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.lang.ByteUtil;
import com.mivino.net.p2p.rudp.model.NetAddress;
import com.mivino.net.p2p.rudp.model.PacketHeader;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class RudpEngineTest {

    /**
     * The rand both ends must agree on; a session is keyed by peer address and rand, so a second
     * session to the same peer under RAND is refused while the first lives.
     */
    private static final short RAND = 7;

    /**
     * Created by each test, possibly as a filtering subclass, and stopped in stopPeers; the null
     * check covers tests that never made one.
     */
    private UdpPeer a;
    private UdpPeer b;

    @After
    public void stopPeers() {
        for (UdpPeer peer : new UdpPeer[] {a, b}) {
            if (peer != null) {
                peer.close();
            }
        }
    }

    private static byte[] pattern(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i is i * 31 + 7 truncated to a byte, e.g. 7, 38, 69 for i = 0, 1, 2, so a lost,
            // doubled or swapped segment changes the bytes and fails assertArrayEquals.
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    private static void awaitTrue(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with the given message once 10 seconds pass with the
        // condition still false.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private static boolean holdsNoSession(RudpEngine engine) {
        // Both maps are read under the engine's own lock, since sessions leave them on engine
        // threads while the test polls.
        engine.lock.lock();
        try {
            return engine.sessionsById.isEmpty() && engine.sessionsByAddress.isEmpty();
        } finally {
            engine.lock.unlock();
        }
    }

    // b listens under RAND for a's connect; returns the listening session's id.
    private long listenOnB() throws Exception {
        a = new UdpPeer();
        b = new UdpPeer();
        b.engine.createSession();
        return b.engine.listen(RAND);
    }

    // Simultaneous open: both ends connect to each other under the same rand.
    private RudpRemoval[] connectPair() throws Exception {
        // Peers a test already built, for example with a filtering sendTo, are kept and reused.
        if (a == null) {
            a = new UdpPeer();
            b = new UdpPeer();
        }
        RudpRemoval sessionA = a.engine.createSession();
        RudpRemoval sessionB = b.engine.createSession();
        // sendDatagram starts the connect and returns the new session's id, which that end's
        // connect event must carry.
        long idA = sessionA.sendDatagram(b.address, RAND);
        long idB = sessionB.sendDatagram(a.address, RAND);
        a.await("connect RUDP_E_SUCCESS " + idA);
        b.await("connect RUDP_E_SUCCESS " + idB);
        return new RudpRemoval[] {sessionA, sessionB};
    }

    @Test
    public void startsOnceWithAListenerAndStops() throws Exception {
        RudpEngine engine = new RudpEngine();
        // Starting an engine with no listener throws and leaves it stopped; UdpPeer sets its
        // listener before starting.
        assertThrows(IllegalStateException.class, engine::start);
        assertFalse(engine.isRunning());

        a = new UdpPeer();
        assertTrue(a.engine.isRunning());
        // start returns false on an engine already running, and stop returns true on one that was
        // running.
        assertFalse(a.engine.start());
        assertTrue(a.engine.stop());
        assertFalse(a.engine.isRunning());
    }

    @Test
    public void simultaneousOpenConnectsBothEnds() throws Exception {
        RudpRemoval[] sessions = connectPair();
        assertTrue(sessions[0].isOpen());
        assertTrue(sessions[1].isOpen());

        // A third session to b under the same rand is refused with -1, since that address and rand
        // are taken.
        assertEquals(-1L, a.engine.createSession().sendDatagram(b.address, RAND));
    }

    @Test
    public void listeningEndAcceptsAConnectAndDataFlows() throws Exception {
        long listenId = listenOnB();

        RudpRemoval sessionA = a.engine.createSession();
        long idA = sessionA.sendDatagram(b.address, RAND);
        a.await("connect RUDP_E_SUCCESS " + idA);
        // The accept line splits into event, error, new session id, a's socket address and rand,
        // so indexes 2, 3 and 4 are checked.
        String[] accept = b.await("accept RUDP_E_SUCCESS ").split(" ");
        long acceptedId = Long.parseLong(accept[2]);
        assertNotEquals(listenId, acceptedId);
        assertEquals(a.address.socketAddress.toString(), accept[3]);
        assertEquals(String.valueOf(RAND), accept[4]);

        assertTrue(sessionA.sendMessage("hello".getBytes(), 5, null));
        // The accepted session has no RudpRemoval, so b requests 5 bytes by id through the engine;
        // the recv event then reports 5.
        assertTrue(b.engine.sendEvent(acceptedId, 5));
        b.await("recv RUDP_E_SUCCESS " + acceptedId + " 5");
        assertEquals("hello", b.received.toString());
    }

    @Test
    public void messageArrivesWholeAndInOrder() throws Exception {
        RudpRemoval[] sessions = connectPair();
        byte[] data = pattern(2000);
        assertTrue(sessions[0].sendMessage(data, data.length, null));
        // b asks for exactly 2000 bytes, and a single recv event with length 2000 must deliver
        // them.
        assertTrue(sessions[1].checkEventState(2000));

        b.await("recv RUDP_E_SUCCESS " + sessions[1].getConnectionId() + " 2000");
        assertArrayEquals(data, b.received.toByteArray());
        a.await("send RUDP_E_SUCCESS " + sessions[0].getConnectionId());
        // The sender was never blocked, so the acks that follow bring no second OnSend.
        RudpConnection sender = (RudpConnection) sessions[0];
        // The queue empties only once every segment is acked; the 200 ms sleep gives any late
        // OnSend time to appear before the send lines are counted under the log's lock.
        awaitTrue("a's data is acked", () -> sender.sendQueue.isEmpty());
        Thread.sleep(200);
        synchronized (a.log) {
            assertEquals(1, a.log.stream().filter(line -> line.startsWith("send ")).count());
        }

        // Sending fails both for an id the engine never issued and for a session whose connect has
        // not completed, here one under RAND + 1 that has no matching session on b.
        assertFalse(a.engine.send(999, data, data.length, null));
        long pending = a.engine.createSession().sendDatagram(b.address, (short) (RAND + 1));
        assertFalse(a.engine.send(pending, data, data.length, null));
    }

    // Loses or reorders a's data datagrams: those longer than a header, or with a FIN, that carry
    // no SYN. With close, a closes its session by id right after the send.
    private void sendThroughFilter(boolean swap, int size, boolean close) throws Exception {
        a = new UdpPeer() {
            private int dataCount = 0;
            private byte[] held = null;
            private int heldLength = 0;

            // synchronized so the counter and the held datagram change under one lock if sendTo is
            // called from more than one thread.
            @Override
            public synchronized void sendTo(NetAddress to, byte[] data, int length) {
                // Byte 0 holds the control flags: a data datagram is longer than the 12-byte
                // header or flagged FIN, and never a SYN, so SYN datagrams and bare 12-byte ones
                // always pass.
                boolean isData = (length > 12 || (data[0] & SGRudpTypes.RUDPControlFlags.CF_FIN.value()) != 0)
                        && (data[0] & SGRudpTypes.RUDPControlFlags.CF_SYN.value()) == 0;
                // The first data datagram is held back. Without swap it is never sent, so b only
                // gets it by retransmission; with swap it goes out right after the second data
                // datagram, behind it.
                if (isData && ++dataCount == 1) {
                    held = data;
                    heldLength = length;
                    return;
                }
                super.sendTo(to, data, length);
                if (isData && dataCount == 2 && swap) {
                    super.sendTo(to, held, heldLength);
                }
            }
        };
        b = new UdpPeer();
        RudpRemoval[] sessions = connectPair();
        byte[] data = pattern(size);
        // b asks for the whole message before it is sent, so the awaited recv with length size
        // shows it was reassembled whole.
        assertTrue(sessions[1].checkEventState(size));
        assertTrue(sessions[0].sendMessage(data, data.length, null));
        // With size 100 and close, the whole message is the held first segment and the FIN is the
        // second data datagram, so with swap the FIN reaches b before the data.
        if (close) {
            assertTrue(a.engine.close(sessions[0].getConnectionId()));
        }

        b.await("recv RUDP_E_SUCCESS " + sessions[1].getConnectionId() + " " + size);
        assertArrayEquals(data, b.received.toByteArray());
    }

    @Test
    public void lostSegmentIsRetransmitted() throws Exception {
        sendThroughFilter(false, 2000, false);
    }

    @Test
    public void reorderedSegmentsAreReassembled() throws Exception {
        sendThroughFilter(true, 2000, false);
    }

    // a's first data segment never gets through. Its next two go out together, and b drops the
    // SACK for the first of them, so the next SACK covers both. Each segment a SACK covers leaves
    // a's queue and is not resent.
    @Test
    public void segmentsASackCoversAreNotSentAgain() throws Exception {
        List<Long> sent = new ArrayList<Long>();
        a = new UdpPeer() {
            @Override
            public synchronized void sendTo(NetAddress to, byte[] data, int length) {
                // The sequence number is the int at byte offset 2 of the header.
                long seq = ByteUtil.readInt(data, 2);
                if (length > 12 && (data[0] & SGRudpTypes.RUDPControlFlags.CF_SYN.value()) == 0) {
                    sent.add(seq);
                    // Every datagram with sequence 5, the first data segment, is recorded and then
                    // dropped, so b never gets it and a keeps resending it.
                    if (seq == 5) {
                        return;
                    }
                }
                super.sendTo(to, data, length);
            }
        };
        b = new UdpPeer() {
            private boolean dropped = false;

            @Override
            public synchronized void sendTo(NetAddress to, byte[] data, int length) {
                // Only b's first SACK datagram is dropped; later ones pass.
                if (!dropped && (data[0] & SGRudpTypes.RUDPControlFlags.CF_SACK.value()) != 0) {
                    dropped = true;
                    return;
                }
                super.sendTo(to, data, length);
            }
        };
        RudpRemoval[] sessions = connectPair();
        assertTrue(sessions[0].sendMessage(pattern(100), 100, null));
        // Sequence numbers advance by bytes: the 100-byte message is seq 5, so the 2184-byte one
        // starts at 105 and goes out as three 728-byte segments at 105, 833 and 1561.
        assertTrue(sessions[0].sendMessage(pattern(2184), 2184, null));

        // Three sends of seq 5 mean at least two resends, long enough for any needless resend of
        // the other segments to show up.
        awaitTrue("a resends its first segment", () -> {
            synchronized (a) {
                return Collections.frequency(sent, 5L) >= 3;
            }
        });
        // sendTo is synchronized on a, so the list is read under the monitor that guards its
        // updates; with seq 5 removed, each later segment must appear exactly once, in order.
        synchronized (a) {
            sent.removeIf(seq -> seq == 5L);
            assertEquals(Arrays.asList(105L, 833L, 1561L), sent);
        }
    }

    @Test
    public void closeReachesThePeerAndFreesTheKey() throws Exception {
        RudpRemoval[] sessions = connectPair();
        long idB = sessions[1].getConnectionId();
        // The close reaches b as RUDP_E_REMOTE_DISCONNECT; a's session leaves the maps on an
        // engine thread, hence the polling.
        assertTrue(sessions[0].close());

        b.await("error RUDP_E_REMOTE_DISCONNECT " + idB);
        assertTrue(sessions[1].isRemoteClosed());
        assertTrue(sessions[0].isFinished());
        awaitTrue("a's session leaves both maps", () -> holdsNoSession(a.engine));

        assertTrue(sessions[1].close());
        awaitTrue("b's session leaves both maps", () -> holdsNoSession(b.engine));
        // Reconnecting with the same peers and RAND succeeds, so the closed sessions freed their
        // address and rand key.
        RudpRemoval[] again = connectPair();
        assertTrue(again[0].isOpen());
    }

    @Test
    public void closedSessionRefusesSendAndSecondClose() throws Exception {
        RudpRemoval[] sessions = connectPair();
        // Closing an id the engine never issued returns false.
        assertFalse(a.engine.close(999));
        assertTrue(sessions[0].close());

        // After close, sending and a second close both return false, and a's maps are already
        // empty without waiting.
        assertFalse(sessions[0].sendMessage(new byte[] {1}, 1, null));
        assertFalse(sessions[0].close());
        assertTrue(holdsNoSession(a.engine));
        assertThrows(IllegalStateException.class,
                () -> a.engine.postEvent(0, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal()));
    }

    // The graceful close: an accepted session has no RudpRemoval, so engine.close(id) is its close.
    @Test
    public void closeByIdOfAnAcceptedSessionLetsTheEngineGoOn() throws Exception {
        listenOnB();
        long idA = a.engine.createSession().sendDatagram(b.address, RAND);
        a.await("connect RUDP_E_SUCCESS " + idA);
        long acceptedId = Long.parseLong(b.await("accept RUDP_E_SUCCESS ").split(" ")[2]);
        // The cast to int matches the key type of sessionsById.
        RudpConnection accepted = b.engine.sessionsById.get((int) acceptedId);

        assertTrue(b.engine.close(acceptedId));
        a.await("error RUDP_E_REMOTE_DISCONNECT " + idA);
        // b reaches SS_FIN_WAIT_2 once a acks its FIN; a, told of the remote disconnect, then
        // closes its own end.
        awaitTrue("b's FIN is acked", () -> accepted.getState() == SGRudpTypes.RUDP_STATUS.SS_FIN_WAIT_2);
        assertTrue(a.engine.close(idA));
        awaitTrue("a's session goes from LAST_ACK to removal", () -> holdsNoSession(a.engine));
        awaitTrue("b's session waits", () -> accepted.getState() == SGRudpTypes.RUDP_STATUS.SS_TIME_WAIT);
        assertEquals(3, b.engine.threadManager.count());

        // Clearing the log makes the accept await below match only a new accept, not the earlier
        // one.
        b.log.clear();
        // A third peer connecting to b under RAND is accepted, so the listening session still
        // serves after one of its accepted sessions closed.
        try (UdpPeer c = new UdpPeer()) {
            long idC = c.engine.createSession().sendDatagram(b.address, RAND);
            c.await("connect RUDP_E_SUCCESS " + idC);
            b.await("accept RUDP_E_SUCCESS ");
        }
    }

    @Test
    public void closeByIdDeliversQueuedDataBeforeTheFin() throws Exception {
        RudpRemoval[] sessions = connectPair();
        long idB = sessions[1].getConnectionId();
        byte[] data = pattern(3000);
        assertTrue(sessions[1].checkEventState(3000));
        assertTrue(sessions[0].sendMessage(data, data.length, null));
        // The close is requested while the 3000 bytes may still be queued; b must log the whole
        // message before the disconnect.
        assertTrue(a.engine.close(sessions[0].getConnectionId()));

        String recv = b.await("recv RUDP_E_SUCCESS " + idB + " 3000");
        String disconnect = b.await("error RUDP_E_REMOTE_DISCONNECT " + idB);
        assertArrayEquals(data, b.received.toByteArray());
        // indexOf finds the first equal line, so comparing indexes checks the recv line was logged
        // before the disconnect line.
        assertTrue(b.log.indexOf(recv) < b.log.indexOf(disconnect));
        RudpConnection closer = (RudpConnection) sessions[0];
        awaitTrue("a's FIN is acked", () -> closer.getState() == SGRudpTypes.RUDP_STATUS.SS_FIN_WAIT_2);
        assertEquals(3, a.engine.threadManager.count());
    }

    @Test
    public void closeByIdFinThatOvertakesTheDataIsTakenAfterIt() throws Exception {
        // sendThroughFilter already waited for the 100 bytes, so this disconnect is reported after
        // the data even though the FIN reached b first.
        sendThroughFilter(true, 100, true);
        b.await("error RUDP_E_REMOTE_DISCONNECT ");
        assertEquals(3, b.engine.threadManager.count());
    }

    @Test
    public void expiredTimersReportRetransmitTimeout() throws Exception {
        RudpRemoval[] sessions = connectPair();
        long idA = sessions[0].getConnectionId();
        int unsend = SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal();
        int unrecv = SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal();

        // An unsend timer armed for 20 ms fires and is reported as RUDP_E_RETRANSMIT_TIMEOUT.
        assertTrue(a.engine.postEventTimed(idA, unsend, 20, 20, false));
        a.await("error RUDP_E_RETRANSMIT_TIMEOUT " + idA);

        a.log.clear();
        assertTrue(a.engine.requestResend(idA));
        assertTrue(a.engine.postUnsend(idA));
        assertTrue(a.engine.postEventTimed(idA, unrecv, 200, 200, false));
        assertTrue(a.engine.postUnrecv(idA));
        assertTrue(a.engine.waitForRecv(idA));
        assertTrue(a.engine.postEventTimed(idA, unrecv, 300, 300, false));
        a.await("error RUDP_E_RETRANSMIT_TIMEOUT " + idA);
        // The await returns at the first timeout line; the log then holding one line shows
        // requestResend, postUnsend, postUnrecv and waitForRecv each logged nothing.
        assertEquals(1, a.log.size());
    }

    @Test
    public void removeSessionClosesItAndFreesTheKey() throws Exception {
        RudpRemoval[] sessions = connectPair();
        // removeSession takes the session out of both maps before it returns, and b still hears
        // the disconnect.
        a.engine.removeSession(sessions[0]);
        assertTrue(holdsNoSession(a.engine));

        b.await("error RUDP_E_REMOTE_DISCONNECT " + sessions[1].getConnectionId());
        // The address and RAND key is free again, so a new connect is not refused with -1.
        assertNotEquals(-1L, a.engine.createSession().sendDatagram(b.address, RAND));
    }

    @Test
    public void invalidDatagramsOpenNoSession() throws Exception {
        listenOnB();

        PacketHeader header = new PacketHeader();
        header.flags = (short) SGRudpTypes.RUDPControlFlags.CF_SYN.value();
        header.port = RAND;
        // A SYN for RAND padded to 17 bytes with byte 12, the first after the header, set to 1;
        // the copies change that byte to 2, the flags to a bare ACK, or the rand byte at offset 1.
        byte[] syn = Arrays.copyOf(header.toBytes(), 17);
        syn[12] = 1;
        byte[] badVersion = syn.clone();
        badVersion[12] = 2;
        byte[] notSyn = syn.clone();
        notSyn[0] = (byte) SGRudpTypes.RUDPControlFlags.CF_ACK.value();
        byte[] otherRand = syn.clone();
        otherRand[1] = RAND + 1;

        // None of these opens a session: one is cut to 11 bytes, one is read from offset 1 so its
        // fields are shifted, and the others carry the changed byte 12, no SYN flag, or a rand
        // nobody listens on.
        b.engine.onReceivePacket(a.address, syn, 0, 11);
        b.engine.onReceivePacket(a.address, syn, 1, 17);
        b.engine.onReceivePacket(a.address, badVersion, 0, 17);
        b.engine.onReceivePacket(a.address, notSyn, 0, 17);
        b.engine.onReceivePacket(a.address, otherRand, 0, 17);

        long idA = a.engine.createSession().sendDatagram(b.address, RAND);
        a.await("connect RUDP_E_SUCCESS " + idA);
        b.await("accept RUDP_E_SUCCESS ");
        b.engine.lock.lock();
        try {
            // The two entries in each map are b's listening session and the one accepted from a,
            // so the forged datagrams added nothing.
            assertEquals(2, b.engine.sessionsById.size());
            assertEquals(2, b.engine.sessionsByAddress.size());
        } finally {
            b.engine.lock.unlock();
        }
    }

    @Test
    public void dataThatArrivedFirstIsHandedOverOnRequest() throws Exception {
        RudpRemoval[] sessions = connectPair();
        byte[] data = pattern(100);
        assertTrue(sessions[0].sendMessage(data, data.length, null));
        // The data reaches b before b asks for any, so it has to wait there until checkEventState
        // below requests it.
        Thread.sleep(500);

        assertTrue(sessions[1].checkEventState(100));
        b.await("recv RUDP_E_SUCCESS " + sessions[1].getConnectionId() + " 100");
        assertArrayEquals(data, b.received.toByteArray());

        assertTrue(sessions[1].checkEventState(500));
        assertFalse(sessions[1].checkEventState(10));
    }
}
