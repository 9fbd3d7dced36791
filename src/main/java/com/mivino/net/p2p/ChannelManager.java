package com.mivino.net.p2p;

import com.mivino.ioframe.IoChannel;
import com.mivino.net.p2p.structs.ChannelInfo;

import java.util.HashMap;

/**
 * One peer's transports and the channels they have connected.
 */
public final class ChannelManager {

    // Transports by the RUDP connection id.
    public final HashMap<Long, RudpTransport> connections = new HashMap<Long, RudpTransport>();

    // Transports by TCP channel; null for an inbound channel no transport has adopted yet.
    public final HashMap<IoChannel, SGTransportTcp> transports = new HashMap<IoChannel, SGTransportTcp>();

    // Connected channels by peer id, then channel number or type.
    public final HashMap<String, HashMap<Short, ChannelInfo>> channels = new HashMap<String, HashMap<Short, ChannelInfo>>();

    private final Stats stats = new Stats();
    private final Routes routes = new Routes();

    public static final class Stats {
        // Count of each kind recorded.
        public final HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();

        public void record(int kind) {
            counts.merge(kind, 1, Integer::sum);
        }
    }

    public static final class Routes {
        public final HashMap<String, Short> types = new HashMap<String, Short>();
        public final HashMap<String, Short> flags = new HashMap<String, Short>();

        public void setRouteType(String id, short type) {
            types.put(id, type);
        }

        public void setRouteFlag(String id, short flag) {
            flags.put(id, flag);
        }
    }

    public static boolean sendBytes(IoChannel ch, byte[] data, int len) {
        return ch.send(data, len);
    }

    // Arms the channel's idle timeout in seconds, 0 for none.
    public static boolean startTimer(IoChannel ch, long seconds) {
        return ch.setIdleTimeout(seconds);
    }

    public void registerChannel(String id, short channel, ChannelInfo info) {
        channels.computeIfAbsent(id, key -> new HashMap<Short, ChannelInfo>()).put(channel, info);
    }

    public void closeConnection(IoChannel ch) {
        ch.close();
    }

    public void removeConnection(IoChannel ch) {
        transports.remove(ch);
    }

    public long nowMillis() {
        return System.currentTimeMillis();
    }

    public Stats stats() {
        return stats;
    }

    public Routes routes() {
        return routes;
    }
}
