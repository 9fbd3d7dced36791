/*
 * Wires one RudpEngine to one loopback DatagramSocket in both directions: a daemon thread passes
 * every received datagram to engine.onReceivePacket, and the engine sends out through sendTo.
 * Listener callbacks become lines in log, and await blocks on that list's monitor until the
 * notifyAll in record brings a matching line. The constructor sets the listener before starting
 * the engine, and close stops the engine before closing the socket, which ends the receive loop.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.model.NetAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;

/**
 * The library's caller in the tests: a started RudpEngine with its own UDP socket on 127.0.0.1.
 * Each event the engine reports is logged as a line, e.g. "connect RUDP_E_SUCCESS 0".
 */
public class UdpPeer implements RudpListener, AutoCloseable {

    public final RudpEngine engine = new RudpEngine();
    public final DatagramSocket socket;
    /**
     * The bound address other peers pass to sendDatagram to reach this one.
     */
    public final NetAddress address;
    /**
     * Guarded by its own monitor: record and await lock it, and a test iterating it while engine
     * threads log must lock it too.
     */
    public final List<String> log = new ArrayList<String>();
    // Every byte onRecv was handed; onRecv consumes them all.
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public UdpPeer() throws IOException {
        // Port 0 takes a free ephemeral port, so peers in one test never clash.
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        address = new NetAddress((InetSocketAddress) socket.getLocalSocketAddress());
        Thread receiver = new Thread(this::receiveLoop, "TEST_UDP_RECEIVE");
        receiver.setDaemon(true);
        receiver.start();
        engine.setListener(this);
        // The listener is set first because start throws IllegalStateException when none is set.
        if (!engine.start()) {
            throw new IllegalStateException("engine did not start");
        }
    }

    private void receiveLoop() {
        // One 64 KiB buffer, enough for any UDP payload, is reused for every datagram, so its
        // contents hold only during each onReceivePacket call.
        byte[] buffer = new byte[65536];
        try {
            while (true) {
                // A new packet each time resets the length to the whole buffer, since receive
                // shrinks it to the datagram's size.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                engine.onReceivePacket(new NetAddress((InetSocketAddress) packet.getSocketAddress()),
                        packet.getData(), packet.getOffset(), packet.getLength());
            }
        } catch (IOException closed) {
            // the socket was closed
        }
    }

    // Sends the datagram; a test overrides this to lose or reorder datagrams.
    @Override
    public void sendTo(NetAddress to, byte[] data, int length) {
        try {
            socket.send(new DatagramPacket(data, length, to.socketAddress));
        } catch (IOException e) {
            // A failed send is logged instead of thrown, so it shows in the log that a failing
            // await prints.
            record("sendTo failed " + e);
        }
    }

    protected void record(String line) {
        synchronized (log) {
            log.add(line);
            log.notifyAll();
        }
    }

    // The first logged line that starts with prefix, waiting up to ten seconds for it.
    public String await(String prefix) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        synchronized (log) {
            while (true) {
                for (String line : log) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    fail("no \"" + prefix + "\" in " + log);
                }
                // wait releases the monitor so record can add lines, and after waking the whole
                // log is scanned again; fail throws, so the loop never outlives the deadline.
                log.wait(left);
            }
        }
    }

    @Override
    public void onError(SGRudpError error, long id) {
        record("error " + error + " " + id);
    }

    @Override
    public void onAccept(SGRudpError error, long id, NetAddress address, short rand) {
        record("accept " + error + " " + id + " " + address.socketAddress + " " + rand);
    }

    @Override
    public void onConnect(SGRudpError error, long id) {
        record("connect " + error + " " + id);
    }

    @Override
    public void onSend(SGRudpError error, long id) {
        record("send " + error + " " + id);
    }

    @Override
    public int onRecv(SGRudpError error, long id, byte[] data, int offset, int length) {
        synchronized (log) {
            received.write(data, offset, length);
        }
        record("recv " + error + " " + id + " " + length);
        // Returning length tells the engine every byte handed over was consumed.
        return length;
    }

    @Override
    public void close() {
        engine.stop();
        socket.close();
    }
}
