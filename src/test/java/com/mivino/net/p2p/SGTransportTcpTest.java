/*
 * Drives SGTransportTcp over real loopback TCP connections, calling its onTcpConnect, onTcpRecv,
 * onTcpSend, onTcpError and onTcpTimeout handlers directly and from reader threads, then checking
 * its status, its connections map, its ChannelManager tables and the events its callback records.
 * channelPair builds connected IoChannel pairs and records both ends in opened so the @After
 * method closes them. transport and alice build a transport already in CHANNEL_CONNECTING,
 * readInto pumps frames from a channel into a transport on a daemon thread, and synFrame
 * hand-builds a SYN request so a test can feed malformed ones.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IoChannel;
import com.mivino.lang.ByteWriter;
import com.mivino.net.p2p.structs.ChannelInfo;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGChannelType;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PSocketType;
import com.mivino.net.p2p.structs.SGTcpPduType;
import com.mivino.net.p2p.structs.TcpPdu;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SGTransportTcpTest {

    /**
     * Both ends of every pair channelPair creates, so closeChannels closes each one after every
     * test, whatever the test left open.
     */
    private final List<IoChannel> opened = new ArrayList<IoChannel>();
    /**
     * Callback shared by the transports alice() builds and by synMustMatchAndCarryNoError; the
     * test with two transports makes its own so each end's events stay apart.
     */
    private final RudpTransportTest.Events events = new RudpTransportTest.Events();

    @After
    public void closeChannels() {
        opened.forEach(IoChannel::close);
    }

    // Both ends of one loopback TCP connection: the connecting end first.
    private IoChannel[] channelPair() throws IOException {
        // Backlog 1 on an ephemeral loopback port: the connect below completes against the backlog
        // before accept runs, so one thread can build both ends, and closing the server socket
        // leaves both connected sockets open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IoChannel connecting = new IoChannel(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            IoChannel accepted = new IoChannel(server.accept());
            opened.add(connecting);
            opened.add(accepted);
            return new IoChannel[] {connecting, accepted};
        }
    }

    /**
     * Each call gets its own ChannelManager, so alice and bob keep separate channel, transport and
     * statistics tables; the status starts at CHANNEL_CONNECTING so tests can see it move to
     * CONNECTED or DISCONNECTED.
     */
    private static SGTransportTcp transport(String localId, String remoteId, RudpTransportTest.Events events) {
        SGTransportTcp transport = new SGTransportTcp(new ChannelManager());
        transport.localId = localId;
        transport.remoteId = remoteId;
        transport.callback = events;
        transport.setState("test", SGChannelStatus.CHANNEL_CONNECTING);
        return transport;
    }

    // alice's connecting transport, with the given channels as its connections.
    private SGTransportTcp alice(IoChannel... channels) {
        SGTransportTcp alice = transport("alice", "bob", events);
        for (IoChannel ch : channels) {
            // Each channel maps to itself; the tests only check the map's keys and size.
            alice.connections.put(ch, ch);
        }
        return alice;
    }

    // Hands each frame read from ch to the transport, and an idle timeout as interval 2.
    private static void readInto(SGTransportTcp transport, IoChannel ch) {
        Thread reader = new Thread(() -> {
            try {
                // A null read means the peer closed the stream and ends the loop with no further
                // call to the transport.
                for (byte[] frame = ch.read(); frame != null; frame = ch.read()) {
                    transport.onTcpRecv(SGP2PError.P2P_E_SUCCESS, ch, frame, frame.length);
                }
            } catch (SocketTimeoutException idle) {
                transport.onTcpTimeout(ch, 2);
            } catch (IOException closed) {
                // the channel was closed
            }
        }, "TEST_TCP_READ");
        // Daemon, so a reader still blocked in read never keeps the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    private static byte[] synFrame(String sourceId, String destId, int channelType, int errorCode) {
        TcpPdu pdu = new TcpPdu();
        pdu.sourceId = sourceId;
        pdu.destId = destId;
        pdu.channelType = (short) channelType;
        pdu.errorCode = errorCode;
        ByteWriter writer = new ByteWriter();
        // The frame is an int, then the PDU type as its enum ordinal in a short, then the TcpPdu
        // fields, so each argument lands in one field the receiver checks.
        writer.writeInt(2);
        writer.writeShort((short) SGTcpPduType.TCP_PDU_SYN_REQ.ordinal());
        pdu.write(writer);
        return writer.toByteArray();
    }

    @Test
    public void bothEndsConnectOverOneChannel() throws Exception {
        IoChannel[] ch = channelPair();
        RudpTransportTest.Events aliceEvents = new RudpTransportTest.Events();
        RudpTransportTest.Events bobEvents = new RudpTransportTest.Events();
        SGTransportTcp alice = transport("alice", "bob", aliceEvents);
        SGTransportTcp bob = transport("bob", "alice", bobEvents);
        alice.connections.put(ch[0], ch[0]);
        // alice is registered for her channel, while bob's channel maps to null, so bob has no
        // transport bound to it until alice's SYN arrives, which the assertSame below checks.
        alice.manager.transports.put(ch[0], alice);
        bob.manager.transports.put(ch[1], null);
        readInto(alice, ch[0]);
        readInto(bob, ch[1]);

        // Only alice is told the connection is up; bob learns of it solely from what his reader
        // thread pulls off ch[1].
        alice.onTcpConnect(SGP2PError.P2P_E_SUCCESS, ch[0]);

        assertEquals("connected", aliceEvents.next());
        assertEquals("connected", bobEvents.next());
        assertSame(bob, bob.manager.transports.get(ch[1]));
        for (SGTransportTcp end : new SGTransportTcp[] {alice, bob}) {
            assertEquals(SGChannelStatus.CHANNEL_CONNECTED, end.status);
            // Each end files the channel under the peer's id and the CHANNEL_UDP type value, with
            // a TCP send socket type, and its connection must be one the transport itself holds.
            ChannelInfo info = end.manager.channels.get(end.remoteId).get((short) SGChannelType.CHANNEL_UDP.value());
            assertEquals(SGP2PSocketType.P2P_SOCKET_TCP_SEND, info.socketType);
            assertTrue(end.connections.containsKey(info.connection.channel));
            assertEquals(Integer.valueOf(1), end.manager.stats().counts.get(2));
            assertEquals(Short.valueOf((short) 3), end.manager.routes().types.get(end.remoteId));
            assertEquals(Short.valueOf((short) 2), end.manager.routes().flags.get(end.remoteId));
        }
    }

    @Test
    public void synMustMatchAndCarryNoError() throws Exception {
        IoChannel[] ch = channelPair();
        SGTransportTcp bob = transport("bob", "alice", events);
        bob.manager.transports.put(ch[1], null);

        // Each frame differs from a valid SYN in exactly one field: the source id, the destination
        // id, or the channel type.
        byte[][] mismatched = {
            synFrame("carol", "bob", SGChannelType.CHANNEL_UDP.value(), 0),
            synFrame("alice", "carol", SGChannelType.CHANNEL_UDP.value(), 0),
            synFrame("alice", "bob", 9, 0),
        };
        for (byte[] frame : mismatched) {
            bob.onTcpRecv(SGP2PError.P2P_E_SUCCESS, ch[1], frame, frame.length);
        }
        // None of them may move the status, add a connection, bind bob to the channel or raise an
        // event.
        assertEquals(SGChannelStatus.CHANNEL_CONNECTING, bob.status);
        assertTrue(bob.connections.isEmpty());
        assertNull(bob.manager.transports.get(ch[1]));
        assertTrue(events.queue.isEmpty());

        // Matching ids and type but a nonzero error code: bob reports P2P_E_UNKNOWN and the
        // transport ends.
        byte[] refused = synFrame("alice", "bob", SGChannelType.CHANNEL_UDP.value(), 1);
        bob.onTcpRecv(SGP2PError.P2P_E_SUCCESS, ch[1], refused, refused.length);
        assertEquals("error P2P_E_UNKNOWN", events.next());
        assertEquals(SGChannelStatus.CHANNEL_DISCONNECTED, bob.status);
    }

    @Test
    public void errorsDropOneChannelAndTheLastEndsTheTransport() throws Exception {
        IoChannel[] first = channelPair();
        IoChannel[] second = channelPair();
        IoChannel[] third = channelPair();
        IoChannel[] last = channelPair();
        // alice holds four channels; the first three each fail through a different handler.
        SGTransportTcp alice = alice(first[0], second[0], third[0], last[0]);

        // The channel passed here is the accepting end, which is not a key in alice's connections.
        alice.onTcpError(SGP2PError.P2P_E_UNKNOWN, first[1]);
        alice.onTcpSend(SGP2PError.P2P_E_UNKNOWN, first[0]);
        alice.onTcpRecv(SGP2PError.P2P_E_UNKNOWN, second[0], null, 0);
        alice.onTcpConnect(SGP2PError.P2P_E_UNKNOWN, third[0]);
        // Three channels gone and one left: a dropped channel is closed, so its other end reads
        // end-of-stream, and while any channel remains no error reaches the callback.
        assertEquals(1, alice.connections.size());
        for (IoChannel[] dropped : new IoChannel[][] {first, second, third}) {
            assertNull(dropped[1].read());
        }
        assertTrue(events.queue.isEmpty());

        // Losing the last channel is what ends the transport with the error and
        // CHANNEL_DISCONNECTED.
        alice.onTcpError(SGP2PError.P2P_E_UNKNOWN, last[0]);
        assertEquals("error P2P_E_UNKNOWN", events.next());
        assertEquals(SGChannelStatus.CHANNEL_DISCONNECTED, alice.status);
    }

    @Test
    public void idleChannelTimesOut() throws Exception {
        IoChannel[] ch = channelPair();
        SGTransportTcp alice = alice(ch[0]);

        // The connect completes on ch[0] but nothing answers on ch[1], so the reader started next
        // ends in a SocketTimeoutException, which readInto reports through onTcpTimeout.
        alice.onTcpConnect(SGP2PError.P2P_E_SUCCESS, ch[0]);
        readInto(alice, ch[0]);
        assertEquals("error P2P_E_NET_TIMEOUT", events.next());
        assertFalse(alice.connections.containsKey(ch[0]));
    }

    @Test
    public void disconnectClosesEveryChannelOnce() throws Exception {
        IoChannel[] first = channelPair();
        IoChannel[] second = channelPair();
        SGTransportTcp alice = alice(first[0], second[0]);

        // disconnect closes every held channel, so both accepting ends read end-of-stream, and
        // empties the map.
        alice.disconnect();
        assertNull(first[1].read());
        assertNull(second[1].read());
        assertTrue(alice.connections.isEmpty());
        // A second disconnect finds nothing to close; the status stays CHANNEL_DISCONNECTED and
        // neither call raises an event.
        alice.disconnect();
        assertEquals(SGChannelStatus.CHANNEL_DISCONNECTED, alice.status);
        assertTrue(events.queue.isEmpty());
    }
}
