/*
 * Drives one RUDP channel between a local and a remote id through the init, connected and
 * disconnected states. The handshake is split by a case-insensitive comparison of the two ids. In
 * onConnect, the side with the larger id registers the channel with the manager, sends a one-byte
 * confirmation of value 1 and reports connected. The smaller side registers and reports connected
 * in handleConnectReply once that confirmation arrives. Send and error events are handled only on
 * the smaller side, and each failure sets the disconnected state before calling the listener's
 * onError.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.rudp.RudpRemoval;
import com.mivino.net.p2p.rudp.SGRudpError;
import com.mivino.net.p2p.structs.ChannelInfo;
import com.mivino.net.p2p.structs.ConnectionRef;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PSocketType;
import com.mivino.util.Preconditions;

public final class RudpTransport extends BaseTransport {


    // 本端id
    public String localId = null;

    // 远端id
    public String remoteId = null;

    // channel号
    public short channelNo = 0;

    // 附加数据
    public Object attachment = null;

    public long timestamp = 0;

    // rudp连接的id
    public long connectionId = 0;

    // Rudp session
    public RudpRemoval rudpSession = null;

    /**
     * Receives the channel registration on connect and holds the connections map that close
     * removes this transport's connection id from.
     */
    public ChannelManager manager = null;

    /**
     * Must be set before any event arrives, since every success and failure path calls it without
     * a null check.
     */
    public TransportListener callback = null;


    /**
     * Only the manager and the init state are set here; the ids, channel number, session and
     * listener are left for the caller to assign.
     */
    public RudpTransport(ChannelManager manager) {
        super();

        this.manager = manager;

        status = SGChannelStatus.CHANNEL_INIT;
    }

    // 只有 id 较小的一端处理连接应答
    public final long handleConnectReply(SGRudpError error, long connectionId, byte[] body, int bodyOffset, int result) {

        // True only when localId sorts first ignoring case; for example, local "abc" against
        // remote "ABD" gives a negative result. Equal ids fall to the else branch.
        if (0 > localId.compareToIgnoreCase(remoteId)) {

            if (SGRudpError.RUDP_E_SUCCESS == error) {

                // A first body byte of 1 is the confirmation that the larger side's onConnect
                // sends.
                if (1 == body[bodyOffset]) {
                    // 通道已经建立连接

                    Preconditions.check(rudpSession.checkEventState(0));

                    ChannelInfo channelInfo = new ChannelInfo();
                    channelInfo.socketType = SGP2PSocketType.P2P_SOCKET_RUDP;
                    channelInfo.connection = new ConnectionRef(connectionId);
                    manager.registerChannel(localId, channelNo, channelInfo);
                    setState("TransportRudp", SGChannelStatus.CHANNEL_CONNECTED);

                    callback.onConnected();

                    // The caller's result comes back unchanged on every path except this one,
                    // which returns 1.
                    result = 1;
                } else {
                    Preconditions.check(false);
                }

            } else {
                // 出错
                setState("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);

                callback.onError(SGP2PError.P2P_E_UNKNOWN);
            }
        } else {
            Preconditions.check(false);
        }

        return result;
    }

    public final void close() {
        // Skips setState when already disconnected, so close does not repeat that transition.
        if (status != SGChannelStatus.CHANNEL_DISCONNECTED) {
            setState("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);
        }

        // connectionId becomes -1 after release, so a second close skips this block. The map is
        // keyed by the boxed connection id.
        if (null != rudpSession && -1 != connectionId) {
            manager.connections.remove(Long.valueOf(connectionId));

            rudpSession.close();

            rudpSession = null;
            connectionId = -1;
        }
    }

    // id 较大的一端在连接完成后发送确认
    public final void onConnect(SGRudpError error, long connectionId) {

        // The reverse of the comparison in handleConnectReply: true when the local id sorts after
        // the remote one, so exactly one side of a pair with different ids takes this branch.
        if (0 > remoteId.compareToIgnoreCase(localId)) {

            if (SGRudpError.RUDP_E_SUCCESS != error) {
                // A failed connect registers no channel and sends no confirmation.
                setState("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);

                callback.onError(SGP2PError.P2P_E_UNKNOWN);
                return;
            }

            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.socketType = SGP2PSocketType.P2P_SOCKET_RUDP;
            channelInfo.connection = new ConnectionRef(connectionId);
            manager.registerChannel(localId, channelNo, channelInfo);

            byte[] body = new byte[1];
            body[0] = 1;

            // Only a successful connect gets here; the confirmation is the one-byte body.
            Preconditions.check(rudpSession.sendMessage(body, body.length, 0));

            setState("TransportRudp", SGChannelStatus.CHANNEL_CONNECTED);

            callback.onConnected();
        } else {
            // On the smaller or equal side the error argument is not examined; the session's event
            // state 1 decides, and any other result is logged and ends the channel.
            if (!rudpSession.checkEventState(1)) {

                logError("OnRudpConnect", "SGTransportRudp", Thread.currentThread().getStackTrace()[1].getLineNumber());

                setState("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);

                callback.onError(SGP2PError.P2P_E_UNKNOWN);
            }
        }
    }

    public final void onRudpSend(SGRudpError error, long userData) {

        // Send results are only expected on the smaller side, and a successful send changes
        // nothing.
        if (0 > localId.compareToIgnoreCase(remoteId)) {

            if (SGRudpError.RUDP_E_SUCCESS != error) {
                logError("OnRudpSend", "SGTransportRudp", Thread.currentThread().getStackTrace()[1].getLineNumber());

                setState("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);

                callback.onError(SGP2PError.P2P_E_UNKNOWN);
            }

        } else {
            Preconditions.check(false);
        }
    }

    public final void onRudpError(SGRudpError error, long userData) {

        // Any RUDP error on the smaller side disconnects the channel and reports an unknown error,
        // whatever error code or user data is passed in.
        if (0 > localId.compareToIgnoreCase(remoteId)) {
            setState("TransportRudp", SGChannelStatus.CHANNEL_DISCONNECTED);

            callback.onError(SGP2PError.P2P_E_UNKNOWN);
        } else {
            Preconditions.check(false);
        }
    }

}
