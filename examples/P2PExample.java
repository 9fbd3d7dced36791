/*
 * Runs two loopback peers through an RUDP handshake, one message and a disconnect notice, then
 * through a TCP channel handshake, and checks each milestone by waiting for a logged line. Each
 * Peer owns a UDP socket and a receiver thread that passes every datagram to its RudpEngine. The
 * engine calls back into the Peer as its RudpListener, and the Peer routes handshake events to its
 * RudpTransport until that transport is connected or disconnected. step records each line in a
 * shared list and wakes waiters, and expect blocks on that list until the line appears. The TCP
 * part joins two IoChannels through a loopback ServerSocket, gives each channel a reader thread,
 * and starts with alice's onTcpConnect.
 */
import com.mivino.ioframe.IoChannel;
import com.mivino.net.p2p.ChannelManager;
import com.mivino.net.p2p.RudpTransport;
import com.mivino.net.p2p.SGTransportTcp;
import com.mivino.net.p2p.TransportListener;
import com.mivino.net.p2p.rudp.RudpEngine;
import com.mivino.net.p2p.rudp.RudpListener;
import com.mivino.net.p2p.rudp.SGRudpError;
import com.mivino.net.p2p.rudp.model.NetAddress;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGP2PError;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Two peers, alice and bob, on loopback. This file plays the library's caller: it owns the
 * sockets and hands the library what they receive; all protocol work is the library's.
 * Run after the build: java -cp target/classes examples/P2PExample.java
 */
public class P2PExample {

    /**
     * Every step line so far; its own monitor guards it, and step's notifyAll is what wakes a
     * waiting expect.
     */
    private static final List<String> seen = new ArrayList<String>();

    /**
     * Adds the line and notifies while holding the lock, so a waiter in expect cannot miss the
     * line between its contains check and its wait.
     */
    private static void step(String line) {
        System.out.println(line);
        synchronized (seen) {
            seen.add(line);
            seen.notifyAll();
        }
    }

    // Waits a few seconds for a step, and exits with 1 when it does not happen.
    private static void expect(String line) throws InterruptedException {
        // The deadline is fixed once, so spurious wakeups and other steps arriving do not stretch
        // the total wait past five seconds.
        long deadline = System.currentTimeMillis() + 5000;
        synchronized (seen) {
            while (!seen.contains(line)) {
                // Checking left before waiting matters because wait(0) would block with no limit.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    System.err.println("did not happen in time: " + line);
                    System.exit(1);
                }
                seen.wait(left);
            }
        }
    }

    /**
     * Turns a transport's callbacks into step lines with the given prefix, such as "alice rudp:
     * channel connected", which is the text main expects.
     */
    private static TransportListener report(String name) {
        return new TransportListener() {
            public void onConnected() {
                step(name + ": channel connected");
            }

            public void onError(SGP2PError error) {
                step(name + ": channel error " + error);
            }
        };
    }

    // One peer's UDP side: its socket, its engine, and the RUDP transport to the other peer.
    static final class Peer implements RudpListener {
        final String name;
        final DatagramSocket socket;
        final NetAddress address;
        final RudpEngine engine = new RudpEngine();
        final ChannelManager manager = new ChannelManager();
        final RudpTransport transport = new RudpTransport(manager);

        /**
         * Binding to port 0 on loopback lets the system choose a free port, and address records
         * the port actually bound, which the other peer's connect sends to.
         */
        Peer(String name, String remoteId) throws IOException {
            this.name = name;
            transport.localId = name;
            transport.remoteId = remoteId;
            transport.channelNo = 1;
            transport.callback = report(name + " rudp");
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            address = new NetAddress((InetSocketAddress) socket.getLocalSocketAddress());
            // One 65536-byte buffer serves every receive, and the engine is given the sender's
            // address with the offset and length of the current datagram; the loop ends only when
            // receive throws, which closing the socket at the end of main causes.
            Thread receiver = new Thread(() -> {
                byte[] buffer = new byte[65536];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        engine.onReceivePacket(new NetAddress((InetSocketAddress) packet.getSocketAddress()),
                                packet.getData(), packet.getOffset(), packet.getLength());
                    }
                } catch (IOException closed) {
                    // the socket was closed
                }
            });
            // A daemon thread does not keep the JVM running after main ends.
            receiver.setDaemon(true);
            receiver.start();
            engine.setListener(this);
            engine.start();
        }

        /**
         * Synchronized like connecting(), so the listener methods, which run on the engine's
         * callback thread, read the transport fields under the same monitor that this method
         * writes them under; sendDatagram returns the session id, which then keys
         * manager.connections.
         */
        synchronized void connect(Peer other, short rand) {
            transport.rudpSession = engine.createSession();
            transport.connectionId = transport.rudpSession.sendDatagram(other.address, rand);
            manager.connections.put(transport.connectionId, transport);
        }

        // The transport while it still takes the engine's events for its handshake.
        private synchronized boolean connecting() {
            return transport.status != SGChannelStatus.CHANNEL_CONNECTED && transport.status != SGChannelStatus.CHANNEL_DISCONNECTED;
        }

        /**
         * The engine calls this to put bytes on the wire; a send failure becomes a step line and
         * is not thrown back to the engine.
         */
        public void sendTo(NetAddress to, byte[] data, int length) {
            try {
                socket.send(new DatagramPacket(data, length, to.socketAddress));
            } catch (IOException e) {
                step(name + ": send failed: " + e);
            }
        }

        /**
         * Connect results reach the transport only during its handshake; afterwards they are
         * ignored.
         */
        public void onConnect(SGRudpError error, long id) {
            if (connecting()) {
                transport.onConnect(error, id);
            }
        }

        /**
         * During the handshake the reply goes to handleConnectReply with a length of 0, and its
         * result is returned as the consumed count; after that, each payload is decoded as UTF-8,
         * logged as the step main waits for, and reported fully consumed by returning length.
         */
        public int onRecv(SGRudpError error, long id, byte[] data, int offset, int length) {
            if (connecting()) {
                return (int) transport.handleConnectReply(error, id, data, offset, 0);
            }
            step(name + " received: " + new String(data, offset, length, StandardCharsets.UTF_8));
            return length;
        }

        /**
         * Once connected, only a remote disconnect is logged, which main waits for after alice
         * closes; any other error is dropped.
         */
        public void onError(SGRudpError error, long id) {
            if (connecting()) {
                transport.onRudpError(error, id);
            } else if (error == SGRudpError.RUDP_E_REMOTE_DISCONNECT) {
                step(name + ": the remote end disconnected");
            }
        }

        /**
         * Accept and send results play no part in this example.
         */
        public void onAccept(SGRudpError error, long id, NetAddress address, short rand) {
        }

        public void onSend(SGRudpError error, long id) {
        }
    }

    // Hands each frame read from the channel to the transport, and an idle read as interval 2.
    private static void readInto(SGTransportTcp transport, IoChannel ch) {
        // Passes each frame until read returns null; an idle timeout is passed on once as interval
        // 2, and the thread then stops, because the loop sits inside the try.
        Thread reader = new Thread(() -> {
            try {
                for (byte[] frame = ch.read(); frame != null; frame = ch.read()) {
                    transport.onTcpRecv(SGP2PError.P2P_E_SUCCESS, ch, frame, frame.length);
                }
            } catch (SocketTimeoutException idle) {
                transport.onTcpTimeout(ch, 2);
            } catch (IOException closed) {
                // the channel was closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Each TCP transport gets its own ChannelManager and starts in CHANNEL_CONNECTING before any
     * frame arrives.
     */
    private static SGTransportTcp tcpTransport(String name, String remoteId) {
        SGTransportTcp transport = new SGTransportTcp(new ChannelManager());
        transport.localId = name;
        transport.remoteId = remoteId;
        transport.callback = report(name + " tcp");
        transport.setState("P2PExample", SGChannelStatus.CHANNEL_CONNECTING);
        return transport;
    }

    public static void main(String[] args) throws Exception {
        Peer alice = new Peer("alice", "bob");
        Peer bob = new Peer("bob", "alice");
        // Both peers connect to each other with the same rand, 1, since both ends of a session
        // must share it.
        alice.connect(bob, (short) 1);
        bob.connect(alice, (short) 1);
        expect("alice rudp: channel connected");
        expect("bob rudp: channel connected");

        // Bob asks for a receive notice as soon as one byte is buffered, and he does so before
        // alice sends.
        bob.transport.rudpSession.checkEventState(1);
        byte[] line = "hello bob, this is alice".getBytes(StandardCharsets.UTF_8);
        alice.transport.rudpSession.sendMessage(line, line.length, null);
        expect("bob received: hello bob, this is alice");

        // Closing alice's transport should surface at bob as RUDP_E_REMOTE_DISCONNECT, which bob's
        // onError logs once he is connected.
        alice.transport.close();
        expect("bob: the remote end disconnected");

        // Port 0 with a backlog of 1 on loopback; the client Socket can connect before accept is
        // called because the backlog holds the pending connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IoChannel aliceChannel = new IoChannel(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            IoChannel bobChannel = new IoChannel(server.accept());
            SGTransportTcp aliceTcp = tcpTransport("alice", "bob");
            SGTransportTcp bobTcp = tcpTransport("bob", "alice");
            // Alice's channel is registered as her own connection and mapped to her transport,
            // while bob's is mapped to null, the state of an inbound channel no transport has
            // adopted yet.
            aliceTcp.connections.put(aliceChannel, aliceChannel);
            aliceTcp.manager.transports.put(aliceChannel, aliceTcp);
            bobTcp.manager.transports.put(bobChannel, null);
            readInto(aliceTcp, aliceChannel);
            readInto(bobTcp, bobChannel);
            // Alice's connect event starts the exchange, and both ends must then report connected.
            aliceTcp.onTcpConnect(SGP2PError.P2P_E_SUCCESS, aliceChannel);
            expect("alice tcp: channel connected");
            expect("bob tcp: channel connected");
            aliceTcp.disconnect();
            bobTcp.disconnect();
        }

        // Engines stop before the sockets close; closing the sockets makes each receive throw,
        // which ends both receiver threads, and System.exit ends the run whatever threads remain.
        alice.engine.stop();
        bob.engine.stop();
        alice.socket.close();
        bob.socket.close();
        System.exit(0);
    }
}
