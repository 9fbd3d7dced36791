/*
 * Runs one peer-to-peer TCP link between localId and remoteId and reports the result to a
 * TransportListener. ChannelManager calls in through onTcpConnect, onTcpRecv, onTcpSend,
 * onTcpError and onTcpTimeout, and each of them reads or changes the shared connections map and
 * status. After an outgoing connect, a SYN request is sent and a timer is started. An incoming SYN
 * is checked against channelType and both ids. The side whose local id compares lower then sends a
 * keepalive and finishes at once, and the other side finishes when that keepalive arrives. A
 * failing callback drops its channel and calls onError, which reports only once no channels
 * remain.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IoChannel;
import com.mivino.lang.ByteReader;
import com.mivino.lang.ByteWriter;
import com.mivino.net.p2p.structs.ChannelInfo;
import com.mivino.net.p2p.structs.ConnectionRef;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGChannelType;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PSocketType;
import com.mivino.net.p2p.structs.SGTcpErrorCode;
import com.mivino.net.p2p.structs.SGTcpPduType;
import com.mivino.net.p2p.structs.TcpPdu;
import com.mivino.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class SGTransportTcp extends BaseTransport {
    public String remoteId = null;
    public String localId = null;
    public short channelType = (short) SGChannelType.CHANNEL_UDP.value();
    public Object attachment = null;
    public long timeoutMs = 0;
    public List pendingList = null;
    public List activeList = null;
    /**
     * Each channel this transport owns is mapped to itself, so the map works as a set. onError
     * treats an empty map as "no channel left".
     */
    public HashMap<IoChannel, IoChannel> connections = null;
    public long startTime = 0;
    /**
     * Holds one slot per TIMER_TCP_STATUS kind below TIMER_NUM. A slot holds the manager's time
     * when its timer was enabled, or 0 when the timer is off.
     */
    public long[] timerValues = null;
    public int count = 0;
    public ChannelManager manager = null;
    public TransportListener callback = null;

    public SGTransportTcp(ChannelManager manager) {
        this.manager = manager;
        status = SGChannelStatus.CHANNEL_INIT;
        // The length is the ordinal of TIMER_NUM, so each timer kind declared before it gets its
        // own index.
        timerValues = new long[TIMER_TCP_STATUS.TIMER_NUM.ordinal()];
        Arrays.fill(timerValues, 0);

        pendingList = new ArrayList();
        activeList = new ArrayList();
        connections = new HashMap<IoChannel, IoChannel>();
    }

    /**
     * The channel leaves the local map before the manager closes and forgets it. Callers then call
     * onError, which checks connections.size(), so removing the last channel here is what lets
     * that error reach the listener.
     */
    private void dropConnection(IoChannel ch) {
        connections.remove(ch);
        manager.closeConnection(ch);
        manager.removeConnection(ch);
    }

    /**
     * Builds a frame that starts with the int 2 and a short PDU type, followed by the TcpPdu body.
     * The body carries both ids, channelType, a success error code and a range whose low and high
     * are both 0x01. Exactly writer.size() bytes are sent.
     */
    private void sendSynRequest(IoChannel ch) {
        ByteWriter writer = new ByteWriter();
        writer.reset();

        TcpPdu pdu = new TcpPdu();
        pdu.sourceId = localId;
        pdu.destId = remoteId;
        pdu.channelType = channelType;
        pdu.errorCode = SGTcpErrorCode.TCP_SUCCESS.ordinal();
        pdu.range.low = 0x01;
        pdu.range.high = 0x01;

        writer.writeInt(2);
        writer.writeShort((short) SGTcpPduType.TCP_PDU_SYN_REQ.ordinal());
        pdu.write(writer);

        int len = writer.size();
        ChannelManager.sendBytes(ch, writer.toByteArray(), len);
    }

    /**
     * If the transport is not yet disconnected, it switches state and zeroes both timer slots. If
     * it already is disconnected, the map is emptied first, so the close loop below does nothing.
     * A second call therefore closes nothing. Channels are closed through the manager but not
     * removed from it here.
     */
    public final void disconnect() {
        if (status != SGChannelStatus.CHANNEL_DISCONNECTED) {
            setState("TransportTcp", SGChannelStatus.CHANNEL_DISCONNECTED);
            setTimer(TIMER_TCP_STATUS.TIMER_TCP_RELAY, false);
            setTimer(TIMER_TCP_STATUS.TIMER_TCP_DIRECT, false);
        } else {
            connections.clear();
        }

        for (IoChannel ch : connections.values()) {
            manager.closeConnection(ch);
        }

        connections.clear();
    }

    /**
     * Only an interval of 2 is handled. That is the value passed to startTimer after a SYN is
     * sent, after a UDP-type link completes, and after a SYN is received. Any other value fails
     * the check.
     */
    public final void onTcpTimeout(IoChannel ch, long interval) {
        Preconditions.check(connections.containsKey(ch));

        if (interval == 2) {
            dropConnection(ch);
            onError(SGP2PError.P2P_E_NET_TIMEOUT);
        } else {
            Preconditions.check(false);
        }

    }

    /**
     * Acts only when no connection remains, so losing one of several channels stays silent. From
     * CONNECTING or CONNECTED it moves to DISCONNECTED and tells the listener. Other live states
     * such as CHANNEL_INIT are logged and disconnected without a callback. An already disconnected
     * transport ignores the error.
     */
    public final void onError(SGP2PError error) {
        if (connections.size() <= 0) {
            if (status == SGChannelStatus.CHANNEL_CONNECTING
                    || status == SGChannelStatus.CHANNEL_CONNECTED) {
                setState("TransportTcp", SGChannelStatus.CHANNEL_DISCONNECTED);
                callback.onError(error);
            } else if (status != SGChannelStatus.CHANNEL_DISCONNECTED) {
                logError("OnError", "SGTransportTcp", Thread.currentThread()
                        .getStackTrace()[1].getLineNumber());
                setState("TransportTcp", SGChannelStatus.CHANNEL_DISCONNECTED);
            }
        }
    }

    /**
     * For example, enabling TIMER_TCP_DIRECT when nowMillis() is 5000 stores 5000 in that slot,
     * and disabling it stores 0. Any kind other than DIRECT or RELAY fails the check.
     */
    public final void setTimer(TIMER_TCP_STATUS type, boolean enable) {
        switch (type) {
            case TIMER_TCP_DIRECT:
                timerValues[type.ordinal()] = enable ? manager.nowMillis() : 0;
                break;
            case TIMER_TCP_RELAY:
                timerValues[type.ordinal()] = enable ? manager.nowMillis() : 0;
                break;
            default:
                Preconditions.check(false);
                break;
        }

    }

    /**
     * The channel must already be in connections. A failed connect drops it. A successful one only
     * counts while CONNECTING: the SYN request goes out and timer 0x2 waits for the reply. In any
     * other state the connect is logged and reported as P2P_E_UNKNOWN.
     */
    public final void onTcpConnect(SGP2PError err, IoChannel conn) {
        Preconditions.check(connections.containsKey(conn));

        if (err != SGP2PError.P2P_E_SUCCESS) {
            dropConnection(conn);
            onError(err);
        } else {
            if (status == SGChannelStatus.CHANNEL_CONNECTING) {
                sendSynRequest(conn);

                if (!ChannelManager.startTimer(conn, 0x2)) {
                    logError("OnTcpConnect", "SGTransportTcp",
                            Thread.currentThread().getStackTrace()[1]
                                    .getLineNumber());
                    onError(SGP2PError.P2P_E_UNKNOWN);
                }

            } else {
                logError("OnTcpConnect", "SGTransportTcp", Thread
                        .currentThread().getStackTrace()[1].getLineNumber());
                onError(SGP2PError.P2P_E_UNKNOWN);
            }

        }

    }

    /**
     * Unlike the other callbacks, this one does not require ch to be in connections, so it can
     * adopt an incoming channel.
     */
    public final void onTcpRecv(SGP2PError err, IoChannel ch, byte[] data,
                                long dataLen) {
        long pduLen = 0;

        if (err != SGP2PError.P2P_E_SUCCESS) {
            dropConnection(ch);
            onError(err);
        } else {
            ByteReader reader = new ByteReader(data, 0, data.length, true);

            // The first field is read as a long. If it is larger than dataLen, the frame is not
            // parsed and startTimer is called with that value.
            pduLen = reader.readLong();

            if (pduLen > dataLen) {
                if (!ChannelManager.startTimer(ch, pduLen)) {
                    logError("OnTcpRecv", "SGTransportTcp",
                            Thread.currentThread().getStackTrace()[1]
                                    .getLineNumber());
                    onError(SGP2PError.P2P_E_UNKNOWN);
                }
            } else {
                short pduType = reader.readShort();

                if (pduType == SGTcpPduType.TCP_PDU_SYN_REQ.ordinal()) {
                    TcpPdu pdu = new TcpPdu();
                    pdu.read(reader);

                    // A SYN whose channel type, source id or destination id does not match,
                    // ignoring case, is logged and dropped without raising an error.
                    if (pdu.channelType != channelType
                            || pdu.sourceId
                            .compareToIgnoreCase(remoteId) != 0
                            || pdu.destId.compareToIgnoreCase(localId) != 0) {
                        logError("OnTcpRecv", "SGTransportTcp",
                                Thread.currentThread().getStackTrace()[1]
                                        .getLineNumber());
                        return;
                    }

                    if (pdu.errorCode != SGTcpErrorCode.TCP_SUCCESS.ordinal()) {
                        logError("OnTcpRecv", "SGTransportTcp",
                                Thread.currentThread().getStackTrace()[1]
                                        .getLineNumber());
                        onError(SGP2PError.P2P_E_UNKNOWN);
                        return;
                    } else {
                        // A channel this transport already owns needs no reply, because its own
                        // SYN went out in onTcpConnect.
                        if (connections.containsKey(ch)) {
                        } else {
                            // An unknown channel must already be listed in manager.transports with
                            // no owner. It is claimed and answered with a SYN only while the state
                            // is CONNECT or CONNECTING; otherwise the SYN is ignored.
                            if (!manager.transports.containsKey(ch)) {
                                Preconditions.check(false);
                            } else {
                                Preconditions.check(manager.transports.get(ch) == null);
                            }
                            if (status != SGChannelStatus.CHANNEL_CONNECT
                                    && status != SGChannelStatus.CHANNEL_CONNECTING) {
                                return;
                            } else {
                                manager.transports.put(ch, this);
                                connections.put(ch, ch);
                                sendSynRequest(ch);
                            }
                        }

                        // the side with the lower id confirms with a keepalive, the other side waits for it
                        if (localId.compareToIgnoreCase(remoteId) >= 0) {

                        } else {
                            // Completion on the lower-id side happens only while CONNECT or
                            // CONNECTING; any other state is logged and left unchanged.
                            if (status != SGChannelStatus.CHANNEL_CONNECT
                                    && status != SGChannelStatus.CHANNEL_CONNECTING) {
                                logError("OnTcpRecv", "SGTransportTcp", Thread
                                        .currentThread().getStackTrace()[1]
                                        .getLineNumber());
                                return;
                            } else {
                                if (localId.equalsIgnoreCase(remoteId)) {
                                } else {
                                    ByteWriter writer = new ByteWriter();
                                    writer.reset();

                                    writer.writeInt(2);
                                    writer.writeShort((short) SGTcpPduType.TCP_PDU_KEEPALIVE
                                            .ordinal());

                                    int len = writer.size();

                                    ChannelManager.sendBytes(ch, writer.toByteArray(),
                                            len);
                                }

                                // Clears the relay timer slot. The channel is then registered with
                                // the manager under remoteId and channelType as a TCP send socket
                                // wrapping ch.
                                setTimer(TIMER_TCP_STATUS.TIMER_TCP_RELAY, false);

                                ChannelInfo channelInfo = new ChannelInfo();
                                channelInfo.socketType = SGP2PSocketType.P2P_SOCKET_TCP_SEND;
                                channelInfo.connection = new ConnectionRef(ch);

                                manager.stats().record(2);
                                manager.registerChannel(remoteId, channelType,
                                        channelInfo);

                                // A UDP channel type gets interval 2, and the remote route is set
                                // to type 3 with flag 2. Any other type uses interval 0.
                                long interval = 0;
                                if (channelType != SGChannelType.CHANNEL_UDP
                                        .value()) {
                                    interval = 0;
                                } else {
                                    interval = 0x2;
                                    manager.routes().setRouteType(remoteId,
                                            (short) 3);
                                    manager.routes().setRouteFlag(remoteId,
                                            (short) 2);
                                }

                                // The state becomes CONNECTED and the listener gets onConnected
                                // only if the timer starts; otherwise the listener gets
                                // P2P_E_UNKNOWN. The return below skips the timer restart after
                                // the PDU branches.
                                if (!ChannelManager.startTimer(ch, interval)) {
                                    setState("TransportTcp",
                                            SGChannelStatus.CHANNEL_DISCONNECTED);
                                    callback.onError(SGP2PError.P2P_E_UNKNOWN);
                                } else {
                                    setState("TransportTcp",
                                            SGChannelStatus.CHANNEL_CONNECTED);
                                    callback.onConnected();
                                }
                                return;
                            }
                        }
                    }

                } else if (pduType == SGTcpPduType.TCP_PDU_KEEPALIVE.ordinal()) {
                    // Only the higher-id side should receive a keepalive. For example, with local
                    // "b" and remote "a", "a".compareToIgnoreCase("b") is negative, so the check
                    // passes.
                    Preconditions.check(remoteId.compareToIgnoreCase(localId) < 0);

                    if (status != SGChannelStatus.CHANNEL_CONNECT
                            && status != SGChannelStatus.CHANNEL_CONNECTING) {
                        logError("OnTcpRecv", "SGTransportTcp", Thread
                                .currentThread().getStackTrace()[1]
                                .getLineNumber());
                        return;
                    } else {
                        // When the local id compares at or above the remote id, as the check above
                        // requires, no keepalive is sent back.
                        if (localId.compareToIgnoreCase(remoteId) >= 0) {

                        } else {
                            ByteWriter writer = new ByteWriter();
                            writer.reset();

                            writer.writeInt(2);
                            writer.writeShort((short) SGTcpPduType.TCP_PDU_KEEPALIVE
                                    .ordinal());

                            int len = writer.size();

                            ChannelManager.sendBytes(ch, writer.toByteArray(), len);
                        }

                        // The finishing steps are the same as on the lower-id side: clear the
                        // relay slot, register the channel, pick the interval and routes by
                        // channel type, then report connected or an error depending on startTimer.
                        setTimer(TIMER_TCP_STATUS.TIMER_TCP_RELAY, false);

                        ChannelInfo channelInfo = new ChannelInfo();
                        channelInfo.socketType = SGP2PSocketType.P2P_SOCKET_TCP_SEND;
                        channelInfo.connection = new ConnectionRef(ch);

                        manager.stats().record(2);
                        manager.registerChannel(remoteId, channelType,
                                channelInfo);

                        long interval = 0;
                        if (channelType != SGChannelType.CHANNEL_UDP.value()) {
                            interval = 0;
                        } else {
                            interval = 0x2;
                            manager.routes().setRouteType(remoteId, (short) 3);
                            manager.routes().setRouteFlag(remoteId, (short) 2);
                        }

                        if (!ChannelManager.startTimer(ch, interval)) {
                            setState("TransportTcp",
                                    SGChannelStatus.CHANNEL_DISCONNECTED);
                            callback.onError(SGP2PError.P2P_E_UNKNOWN);
                        } else {
                            setState("TransportTcp",
                                    SGChannelStatus.CHANNEL_CONNECTED);
                            callback.onConnected();
                        }

                        return;
                    }
                } else {
                    Preconditions.check(false);
                }

                // Reached after a valid SYN on the side whose local id compares at or above the
                // remote id. The timer is restarted with 2 while that side waits for the
                // keepalive, and the channel is dropped if the timer cannot start.
                if (!ChannelManager.startTimer(ch, 2)) {
                    dropConnection(ch);
                    onError(SGP2PError.P2P_E_UNKNOWN);
                }
            }

        }

    }

    /**
     * Only a failed send does anything; a successful send leaves state and timers unchanged.
     */
    public final void onTcpSend(SGP2PError err, IoChannel ch) {
        Preconditions.check(connections.containsKey(ch));

        if (err != SGP2PError.P2P_E_SUCCESS) {
            dropConnection(ch);
            onError(err);
        }
    }

    /**
     * An error on a channel this transport does not own is only logged. An error code of
     * P2P_E_SUCCESS is ignored.
     */
    public final void onTcpError(SGP2PError err, IoChannel ch) {
        if (!connections.containsKey(ch)) {
            logError("OnTcpError", "SGTransportTcp", Thread.currentThread()
                    .getStackTrace()[1].getLineNumber());
        } else if (err != SGP2PError.P2P_E_SUCCESS) {
            dropConnection(ch);
            onError(err);
        }

    }
}
