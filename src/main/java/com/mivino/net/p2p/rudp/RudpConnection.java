package com.mivino.net.p2p.rudp;

import com.mivino.lang.ByteUtil;
import com.mivino.lang.ByteWriter;
import com.mivino.lang.Counter;
import com.mivino.net.p2p.rudp.SGRudpTypes.CALLBACK_TYPE;
import com.mivino.net.p2p.rudp.SGRudpTypes.RUDPControlFlags;
import com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_ENENT;
import com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS;
import com.mivino.net.p2p.rudp.SGRudpTypes.TM_TYPE;
import com.mivino.net.p2p.rudp.SGRudpTypes.VER;
import com.mivino.net.p2p.rudp.SGRudpTypes.WAIT_TYPE;
import com.mivino.net.p2p.rudp.model.AcceptResult;
import com.mivino.net.p2p.rudp.model.ConnectResult;
import com.mivino.net.p2p.rudp.model.ErrorResult;
import com.mivino.net.p2p.rudp.model.NetAddress;
import com.mivino.net.p2p.rudp.model.Packet;
import com.mivino.net.p2p.rudp.model.PacketHeader;
import com.mivino.net.p2p.rudp.model.RecvBuffer;
import com.mivino.net.p2p.rudp.model.RecvNotice;
import com.mivino.net.p2p.rudp.model.SackPacket;
import com.mivino.net.p2p.rudp.model.SackRange;
import com.mivino.net.p2p.rudp.model.SendResult;
import com.mivino.net.p2p.rudp.model.Segment;
import com.mivino.net.p2p.rudp.model.Timer;
import com.mivino.net.p2p.rudp.model.VersionHeader;
import com.mivino.util.CallbackMessage;
import com.mivino.util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Many of the RudpRemoval overrides near the end forward to the engine keyed by connectionId; the
 * rest of the class runs this connection's own protocol state.
 */
public class RudpConnection implements RudpRemoval {
    
    volatile boolean running;
    


    /**
     * Engine used for every outgoing datagram, queued callback and timed event; set from the
     * constructor argument.
     */
    private  RudpEngine transport;

    /**
     * Remote address and local port; resetState replaces it with a new empty Endpoint.
     */
    private  Endpoint endpoint;
    /**
     * Gets the same address and port as endpoint in connect and acceptConnection; resetState does
     * not touch it.
     */
    private  ConnStats connStats; 
    /**
     * -1 until setConnectionId, acceptConnection or connect assigns it; resetState leaves it as it
     * is, and getConnectionId returns it truncated to int.
     */
    private  long connectionId;


    /**
     * Written only by changeState and by resetState, which sets SS_CLOSED.
     */
    private  RUDP_STATUS state;
    private  short localPort;
    /**
     * Wall-clock times in ms: lastSendTime drives the 6 s keepalive test and lastRecvTime the 75 s
     * receive timeout in checkTimers.
     */
    private  long lastSendTime;
    private  long lastRecvTime;
    /**
     * Set when an in-order segment arrives and by setLastDataTime.
     */
    private  long lastDataTime;
    private  long sessionTag;
    private  boolean closeRequested;
    
    
    
    /**
     * Sequence number of the peer's SYN, -1 until one is accepted; a later bare SYN with this seq
     * is treated as a repeat.
     */
    private  long peerInitialSeq;
    /**
     * Next queued Segment to send, for the first time or after a timeout, or null once every
     * queued segment has been sent; typed Object, so readers test it with instanceof.
     */
    private  Object sendCursor;
    private  int sendCursorIndex;
    /**
     * sendSeqEnd is one past the last queued sequence number, FIN included; sendUna is the oldest
     * unacked; sendNxt is one past the highest sent. Preconditions keep sendUna <= sendNxt <=
     * sendSeqEnd in the wrap-aware comparisons below.
     */
    private  long sendSeqEnd;
    private  long sendUna;
    private  long sendNxt;
    /**
     * Largest payload per segment: 532 after resetState, 728 once connect runs.
     */
    private  int mss;
    /**
     * Bytes sent against cwnd in the current round, the sum of each segment's flightBytes; a
     * timeout or a window-probe answer zeroes it so segments can go out again.
     */
    private  long outstandingBytes;
    /**
     * Bytes between sendUna and sendNxt as counted by transmitSegment; the SYN's 5 bytes count, a
     * FIN adds nothing.
     */
    private  long bytesInFlight;
    
    
    /**
     * Our starting sequence number; sendSyn always sets it to 0.
     */
    private  long initialSeq;
    /**
     * Free receive space in bytes as last computed by computeRecvWindow, advertised to the peer in
     * KiB.
     */
    private  long rcvWindow;
    private  long rcvBufferSize;
    /**
     * The ack value at which peerWindow was last raised; acks beyond it use the window up in
     * removeAckedSegments.
     */
    private  long lastWindowSeq;
    /**
     * Bytes the peer accepts beyond sendUna: the advertised KiB value shifted left by 10.
     */
    private  long peerWindow;
    /**
     * Upper bound for cwnd, taken from the window in the peer's SYN.
     */
    private  long maxWindow;
    /**
     * Congestion window in bytes, kept between 4 * mss and maxWindow by updateCongestionWindow.
     */
    private  long cwnd;

    /**
     * Sequence number up to which received data has been moved into recvBuffer; the advertised
     * window counts from here, so bytes parked in pendingRecvList still take window space.
     */
    private  long rcvConsumed;
    /**
     * Next in-order sequence number expected; data starting below it is a duplicate.
     */
    private  long rcvNext;
    /**
     * Integer.MAX_VALUE means no loss has set it yet; while cwnd is at or below it, cwnd grows by
     * whole acked bytes.
     */
    private  long ssthresh;

    /**
     * 0.0 means no RTT sample yet, and updateRttEstimate then seeds srtt and rttVar from the first
     * sample.
     */
    private  double srtt;

    private  double rttVar;
    /**
     * Retransmit timeout in ms, at most 5000; it also paces resends in sendWindowed and
     * checkRetransmit.
     */
    private  int rto;
    private  long lastRttSample;
    /**
     * Packets passed to processIncomingPacket since the last retransmit timeout; a timeout doubles
     * rto only when this is non-zero.
     */
    private  long ackCount;
    /**
     * Consecutive retransmit timeouts; removeAckedSegments and handshake completion reset it.
     */
    private  int retransmitCount;
    private  long transmitCount;
    /**
     * sendNxt at the previous retransmit timeout, used to measure what share of the data sent
     * since then got acked.
     */
    private  long lastCongestionSeq;

    /**
     * True outside loss recovery. It is cleared when ssthresh is lowered after a fast resend or a
     * second timeout, and set again once an ack reaches recoverSeq.
     */
    private  boolean slowStartFlag;
    private  long recoverSeq;
    /**
     * Indexed by TM_TYPE ordinal; startTimer keeps TM_REXMT exclusive of TM_IDLE and TM_WINPROBE.
     */
    private  Timer[] timers;
    private  TimerManager timerManager;
    
    
    /**
     * userContext, sendContext and userParam are copied into callback results; sendContext holds
     * the value from the latest sendData call.
     */
    private  Object userContext;
    private  Object sendContext;
    private  long userParam;
    
    
    /**
     * Received bytes awaiting the application, at data[offset, offset + length).
     */
    private  RecvBuffer recvBuffer;
    /**
     * Byte count requested through setRecvRequest; 0 means no request is open.
     */
    private  long recvTarget;
    /**
     * True after takeRecvBuffer hands out recvBuffer; in-order data then waits in pendingRecvList
     * until drainRecvBuffer.
     */
    private  boolean reading;
    /**
     * Set once a receive notice goes out for the open request, so deliverSegment does not send
     * another.
     */
    private  boolean readPending;
    /**
     * Set when sendData returns with the peer window full; whichever path later finds the window
     * open in ESTABLISHED dispatches OnSend and clears it.
     */
    private  boolean blockedOnSend;
    private  SessionHandler handler;

    /**
     * Unacked and unsent segments in sequence order; preconditions check that the head starts at
     * sendUna.
     */
    List<Segment> sendQueue;
    /**
     * Out-of-order packets above rcvNext in ascending seq order, at most one per start seq.
     */
    List<Packet> recvQueue;
    /**
     * In-order data packets that arrived while reading was true, oldest first.
     */
    List<Packet> pendingRecvList;
    /**
     * Disjoint [start, end) ranges received above rcvNext, ascending; sendSack reports the lowest
     * eight.
     */
    List<SackRange> sackRanges;


    /**
     * No method of this class takes it; callers use lock and unlock.
     */
    private  ReentrantLock reentrantLock;
    final HashMap<Object, Object> pendingMap;
    /**
     * Counters are replaced rather than updated in place: bytesSent adds each packet's payload
     * size, bytesAcked each batch of acked bytes.
     */
    private  Counter bytesSent;
    private  Counter bytesAcked;
    
    private  int txCounter;
    private  int rxCounter;

    /**
     * Built once by getStatusCodeMap and reused afterwards.
     */
    private static int[] statusCodeMap;
    
    /**
     * The lists, timer array and lock exist before resetState runs, because resetState fills the
     * array with Timer objects and clears the lists instead of creating them.
     */
    public RudpConnection(RudpEngine transport) {
    	this.running = true;
    	this.transport = null;
    	this.endpoint = null;
    	this.connStats = new ConnStats();
    	
    	this.sendQueue = new ArrayList<Segment>();
    	this.recvQueue = new ArrayList<Packet>();
    	this.pendingRecvList = new ArrayList<Packet>();
    	this.sackRanges = new ArrayList<SackRange>();
    	
    	// One slot per TM_TYPE constant declared before TM_MAX.
    	this.timers = new Timer[TM_TYPE.TM_MAX.ordinal()];
    	this.timerManager = null;

    	this.reentrantLock = new ReentrantLock();
    	this.pendingMap = new HashMap<Object, Object>();
    	
    	
    	this.transport = transport;
    	this.connectionId = -1;
    	this.resetState();
    }
    
    /**
     * Called after ack processing: it sends whatever the cursor still points at, then releases a
     * sender blocked by a full window once the window opens in ESTABLISHED.
     */
    private void finishPendingSend() {
        if (this.sendCursor != null) {
            this.flushSendData();
        }
        if (this.blockedOnSend && this.isWindowOpen() && this.state == RUDP_STATUS.SS_ESTABLISHED) {
            this.blockedOnSend = false;
            this.dispatchSendResult(SGRudpError.RUDP_E_SUCCESS);
        }
    }
    
    // free receive window in KiB, as advertised to the peer
    private int computeRecvWindow() {
        Preconditions.check(isSeqAtOrAfter(this.rcvNext, this.rcvConsumed));
        // Computes rcvBufferSize + rcvConsumed - rcvNext. Example: buffer 65536, rcvConsumed 1000
        // and rcvNext 5000 give 61536 bytes, and 61536 >> 10 advertises 60. When unread data fills
        // the buffer it returns 0 and leaves rcvWindow as it was.
        int recvWindowKb = 0;
        if (!isSeqAtOrBefore(this.rcvBufferSize + this.rcvConsumed, this.rcvNext)) {
            this.rcvWindow = this.rcvBufferSize + this.rcvConsumed - this.rcvNext;
            Preconditions.check(this.rcvWindow <= this.rcvBufferSize);
            recvWindowKb = (int) (this.rcvWindow >> 10);
        }
        return recvWindowKb;
    }
    
    /**
     * Maps each RUDP_STATUS ordinal to a fixed code from 1 to 13 that statusName switches on. Each
     * entry is set in its own try, so a constant missing at run time leaves its slot at 0 while
     * the others still load.
     */
    private static int[] getStatusCodeMap() {
        int[] statusCodeMap = RudpConnection.statusCodeMap;
        if (statusCodeMap != null) {
            return statusCodeMap;
        }
        statusCodeMap = new int[RUDP_STATUS.values().length];
        try {
            statusCodeMap[RUDP_STATUS.SS_ABORTED.ordinal()] = 13;
        }
        catch (NoSuchFieldError error) {}
        try {
            statusCodeMap[RUDP_STATUS.SS_CLOSED.ordinal()] = 1;
        }
        catch (NoSuchFieldError error2) {}
        try {
            statusCodeMap[RUDP_STATUS.SS_CLOSE_WAIT.ordinal()] = 11;
        }
        catch (NoSuchFieldError error3) {}
        try {
            statusCodeMap[RUDP_STATUS.SS_CLOSING.ordinal()] = 9;
        }
        catch (NoSuchFieldError error4) {}
        try {
            statusCodeMap[RUDP_STATUS.SS_ESTABLISHED.ordinal()] = 6;
        }
        catch (NoSuchFieldError error5) {}
        try {
            statusCodeMap[RUDP_STATUS.SS_FIN_WAIT_1.ordinal()] = 7;
        }
        catch (NoSuchFieldError error6) {}
        try {
            statusCodeMap[RUDP_STATUS.SS_FIN_WAIT_2.ordinal()] = 8;
        }
        catch (NoSuchFieldError error7) {}
        try {
            statusCodeMap[RUDP_STATUS.SS_LAST_ACK.ordinal()] = 12;
        }
        catch (NoSuchFieldError error8) {}
        try {
            statusCodeMap[RUDP_STATUS.SS_LISTEN.ordinal()] = 2;
        }
        catch (NoSuchFieldError error9) {}
        try {
            statusCodeMap[RUDP_STATUS.SS_SYN_RCVD_ACTIVE.ordinal()] = 4;
        }
        catch (NoSuchFieldError error10) {}
        try {
            statusCodeMap[RUDP_STATUS.SS_SYN_RCVD_PASSIVE.ordinal()] = 3;
        }
        catch (NoSuchFieldError error11) {}
        try {
            statusCodeMap[RUDP_STATUS.SS_SYN_SENT.ordinal()] = 5;
        }
        catch (NoSuchFieldError error12) {}
        try {
            statusCodeMap[RUDP_STATUS.SS_TIME_WAIT.ordinal()] = 10;
        }
        catch (NoSuchFieldError error13) {}
        RudpConnection.statusCodeMap = statusCodeMap;
        return statusCodeMap;
    }
    
    /**
     * Every outgoing packet passes here. seq must lie between sendUna and sendNxt and below
     * sendUna + 65536. bytesSent counts length minus the 12-byte header.
     */
    private int transmitPacket(PacketHeader header, byte[] data, int length) {
        Preconditions.check(isSeqAtOrAfter(header.seq, this.sendUna));
        Preconditions.check(isSeqBefore(header.seq, this.sendUna + 65536L));
        Preconditions.check(isSeqAtOrBefore(header.seq, this.sendNxt));
        // lastSendTime feeds the 6 s keepalive test in checkTimers.
        this.lastSendTime = System.currentTimeMillis();
        // Example: a 740-byte packet adds 728 payload bytes; a header-only ack adds 0.
        this.bytesSent = new Counter(this.bytesSent.value() + (length - 12));
        // The whole packet, header included, goes to the remote address through the engine.
        this.transport.queueSend(this.endpoint.address, data, length);
        return length;
    }
    
    // returns the packet when the caller should keep handling it, null when it was consumed or queued
    private Packet reassembleSegment(PacketHeader packetHeader, Packet packet) {
        Packet handedBack = null;
        boolean queued = false;
        // A start below rcvNext means the data was already delivered; the reply repeats the
        // current ack so the peer can move on.
        boolean alreadyReceived = isSeqBefore(packetHeader.seq, this.rcvNext);
        this.lastRecvTime = System.currentTimeMillis();
        if (alreadyReceived) {
            this.sendAckOrSack();
        }
        else if (!isSeqBefore(packetHeader.seq, this.rcvNext + this.rcvWindow)) {
            this.sendAckOrSack();
        }
        else {
            if (packetHeader.seq != this.rcvNext) {
                // out of order: merge the range into the SACK list and queue the packet. A FIN's
                // range takes its one sequence number.
                final long seqLength = packet.dataLength + ((packet.header.flags & RUDPControlFlags.CF_FIN.value()) == 0 ? 0 : 1);
                // Walks sackRanges from the highest. Above a range's end inserts a new range after
                // it; exactly at its end extends it; inside it marks a duplicate; ending exactly
                // at its start extends it downward and merges with the lower range when that one
                // ends at seq; otherwise the walk moves down. Example: range [2000,3000) and 500
                // bytes at 1500 give [1500,3000).
                int i = this.sackRanges.size();
                boolean duplicate = false;
                while (i > 0) {
                    final SackRange sackRange = this.sackRanges.get(i - 1);
                    final int index = i - 1;
                    if (isSeqAfter(packet.header.seq, sackRange.end)) {
                        final SackRange newRange = new SackRange();
                        newRange.start = packet.header.seq;
                        newRange.end = packet.header.seq + seqLength;
                        this.sackRanges.add(i, newRange);
                        ++i;
                        break;
                    }
                    if (packet.header.seq == sackRange.end) {
                        sackRange.end += seqLength;
                        break;
                    }
                    if (isSeqAtOrAfter(packet.header.seq, sackRange.start)) {
                        Preconditions.check(isSeqAtOrBefore(packet.header.seq + seqLength, sackRange.end));
                        duplicate = true;
                        break;
                    }
                    if (packet.header.seq + seqLength != sackRange.start) {
                        i = index;
                        continue;
                    }
                    if (index > 0) {
                        final SackRange lower = this.sackRanges.get(index - 1);
                        if (lower.end == packet.header.seq) {
                            lower.end = sackRange.end;
                            this.sackRanges.remove(i - 1);
                            i = index;
                        }
                        else {
                            sackRange.start = packet.header.seq;
                        }
                    }
                    else {
                        sackRange.start = packet.header.seq;
                    }
                    break;
                }
                // i reaches 0 only when no range matched and the packet lies below all of them, so
                // it becomes the new lowest range. Example: range [2000,3000) and 500 bytes at
                // 1000 add [1000,1500) in front.
                if (!duplicate) {
                    if (i == 0) {
                        final SackRange firstRange = new SackRange();
                        firstRange.start = packet.header.seq;
                        firstRange.end = packet.header.seq + seqLength;
                        this.sackRanges.add(0, firstRange);
                    }
                    // Sorted insert from the tail; a packet whose start seq is already queued is
                    // not queued again and is handed back.
                    int position = this.recvQueue.size();
                    Packet previous = null;
                    while (position > 0) {
                        previous = this.recvQueue.get(position - 1);
                        if (isSeqAtOrBefore(previous.header.seq, packet.header.seq)) {
                            break;
                        }
                        --position;
                    }
                    if (position == 0) {
                        this.recvQueue.add(0, packet);
                        queued = true;
                    }
                    else if (packet.header.seq != previous.header.seq) {
                        this.recvQueue.add(position, packet);
                        queued = true;
                    }
                }
                if (queued) {
                    packet = null;
                }
                // A SACK goes out for every out-of-order arrival, duplicates included, so the peer
                // keeps seeing the full list; sackRanges is non-empty here, as sendSack requires.
                this.sendSack();
                handedBack = packet;
            }
            else {
                // In-order data: rcvNext moves past the payload, and deliverSegment adds one more
                // for a FIN.
                this.lastDataTime = System.currentTimeMillis();
                this.rcvNext += packet.dataLength;
                this.deliverSegment(packet);
                // Queued packets that now continue the stream are delivered in order. Example:
                // rcvNext 1000, a queued packet at 1728 and range [1728,2456); 728 bytes at 1000
                // move rcvNext to 1728, the queued packet moves it to 2456, the range is removed
                // and a plain ACK goes out.
                if (this.recvQueue.size() != 0) {
                    while (this.recvQueue.size() > 0) {
                        final Packet next = this.recvQueue.get(0);
                        Preconditions.check(next != null);
                        Preconditions.check(isSeqAtOrAfter(next.header.seq, this.rcvNext));
                        if (next.header.seq != this.rcvNext) {
                            break;
                        }
                        this.recvQueue.remove(0);
                        this.rcvNext += next.dataLength;
                        this.deliverSegment(next);
                    }
                    // Only the lowest range can be covered now, and only exactly up to its end.
                    final SackRange lowest = this.sackRanges.get(0);
                    if (lowest.end <= this.rcvNext) {
                        Preconditions.check(lowest.end == this.rcvNext);
                        this.sackRanges.remove(0);
                    }
                    this.sendAckOrSack();
                }
                else {
                    this.sendAck();
                }
            }
            // Reached only for in-window packets: in-order and newly queued ones come back null,
            // and a duplicate out-of-order one comes back unchanged. Duplicates below rcvNext and
            // out-of-window packets skip this and are returned as given.
            packet = handedBack;
        }
        return packet;
    }
    
    /**
     * target is recvTarget. The buffer is sized to at least that, so a full request fits without
     * further copies. Data is appended in place when capacity past offset allows. Otherwise unread
     * bytes and new data move into a fresh array at offset 0. Example: capacity 100, offset 40,
     * length 50, 20 new bytes and target 0 need 70 with only 60 left, so a 70-byte array is made.
     */
    private RecvBuffer appendToRecvBuffer(final int target, final byte[] sourceArray, final int sourceIndex, final int length) {
        if (length == 0) {
            return this.recvBuffer;
        }
        // size is at least recvTarget so a full request fits without further copies; the fit test
        // compares the room past offset with this whole size, not only with length. Example:
        // capacity 100, offset 0, 10 unread, 5 new and target 80 give size 80, which fits, so the
        // bytes are appended in place.
        final int size = (int)maxLong(target, this.recvBuffer.length + length);
        int kept = 0;
        Label_0062: {
            if (this.recvBuffer.capacity - this.recvBuffer.offset < size) {
                break Label_0062;
            }
            System.arraycopy(sourceArray, sourceIndex, this.recvBuffer.data, (int)this.recvBuffer.offset + (int)this.recvBuffer.length, length);
            this.recvBuffer.length += length;
            return this.recvBuffer;
        }
        // Unread bytes move to the front of the new array with the new bytes after them, so offset
        // restarts at 0.
        final byte[] array = new byte[size];
        if (this.recvBuffer.length > 0L) {
            System.arraycopy(this.recvBuffer.data, (int)this.recvBuffer.offset, array, 0, (int)this.recvBuffer.length);
            kept = (int)this.recvBuffer.length;
        }
        System.arraycopy(sourceArray, sourceIndex, array, kept, length);
        if (this.recvBuffer.data != null) {
            this.recvBuffer.data = null;
        }
        this.recvBuffer.data = array;
        this.recvBuffer.capacity = size;
        this.recvBuffer.length += length;
        this.recvBuffer.offset = 0L;
        return this.recvBuffer;
    }
    
    /**
     * Returns the constant's name through its code from getStatusCodeMap; a code of 0 fails the
     * check and yields null.
     */
    private static String statusName(final RUDP_STATUS rudp_STATUS) {
        switch (getStatusCodeMap()[rudp_STATUS.ordinal()]) {
            default: {
                Preconditions.check(false);
                break;
            }
            case 1: {
                return "SS_CLOSED";
            }
            case 2: {
                return "SS_LISTEN";
            }
            case 3: {
                return "SS_SYN_RCVD_PASSIVE";
            }
            case 4: {
                return "SS_SYN_RCVD_ACTIVE";
            }
            case 5: {
                return "SS_SYN_SENT";
            }
            case 6: {
                return "SS_ESTABLISHED";
            }
            case 7: {
                return "SS_FIN_WAIT_1";
            }
            case 8: {
                return "SS_FIN_WAIT_2";
            }
            case 9: {
                return "SS_CLOSING";
            }
            case 10: {
                return "SS_TIME_WAIT";
            }
            case 11: {
                return "SS_CLOSE_WAIT";
            }
            case 12: {
                return "SS_LAST_ACK";
            }
            case 13: {
                return "SS_ABORTED";
            }
        }
        return null;
    }
    
    /**
     * Builds an OnConnect result with the connection id, user context and user param; used both
     * for success and for the handshake timeout.
     */
    private void dispatchConnectResult(final SGRudpError sgRudpError) {
        final ConnectResult connectResult = new ConnectResult();
        connectResult.error = sgRudpError;
        connectResult.connectionId = this.connectionId;
        connectResult.userContext = this.userContext;
        connectResult.userParam = this.userParam;
        final CallbackMessage callbackMessage = new CallbackMessage();
        callbackMessage.type = CALLBACK_TYPE.Callback_OnConnect.value();
        callbackMessage.data = connectResult;
        callbackMessage.param = 0L;
        this.transport.queueCallback(callbackMessage);
    }
    
    /**
     * WAIT_2MSL posts RUDP_EVENT_TIME_WAIT after 60000 ms and WAIT_REMOVE after 1 ms; the wait
     * type's ordinal goes along as the event parameter. Any other type fails the check.
     */
    private void scheduleTimeWait(final WAIT_TYPE waitType) {
        if (waitType == WAIT_TYPE.WAIT_2MSL) {
            this.transport.postEventTimed(this.connectionId, RUDP_ENENT.RUDP_EVENT_TIME_WAIT.ordinal(), 60000L, waitType.ordinal(), false);
            return;
        }
        if (waitType == WAIT_TYPE.WAIT_REMOVE) {
            this.transport.postEventTimed(this.connectionId, RUDP_ENENT.RUDP_EVENT_TIME_WAIT.ordinal(), 1L, waitType.ordinal(), false);
            return;
        }
        Preconditions.check(false);
    }
    
    /**
     * Only headers with ACK set get the ack and window; stamping them at every send lets a
     * retransmitted segment carry the current rcvNext and window.
     */
    private void fillAckFields(final PacketHeader packetHeader) {
        if ((packetHeader.flags & RUDPControlFlags.CF_ACK.value()) == RUDPControlFlags.CF_ACK.value()) {
            packetHeader.ack = this.rcvNext;
            packetHeader.window = (short)this.computeRecvWindow();
        }
    }
    
    private void processIncomingPacket(final Packet packet) {
        final PacketHeader packetHeader = packet.header;
        // Exactly 12 bytes means a bare header; only such packets count as duplicate acks below.
        final boolean headerOnly = packet.length == 12;
        ++this.ackCount;
        // An ack beyond anything sent is ignored entirely, without refreshing lastRecvTime.
        if (isSeqAfter(packetHeader.ack, this.sendNxt)) {
            return;
        }
        this.lastRecvTime = System.currentTimeMillis();
        // SACK ranges take out segments the peer already holds out of order, so they are not
        // resent, and give a fast-resend signal to the unacked segments before them.
        if ((packetHeader.flags & RUDPControlFlags.CF_SACK.value()) == RUDPControlFlags.CF_SACK.value()) {
            final SackPacket sackPacket = new SackPacket();
            sackPacket.header = new PacketHeader(packetHeader);
            // The ranges follow the header, 8 bytes each: start, then end.
            sackPacket.count = (short)(packet.dataLength / 8);
            // The count is capped at the capacity of the ranges array.
            if (sackPacket.count > sackPacket.ranges.length) {
                sackPacket.count = (short)sackPacket.ranges.length;
            }
            for (int k = 0; k < sackPacket.count; ++k) {
                sackPacket.ranges[k].start = ByteUtil.readInt(packet.data, packet.dataOffset + 8 * k);
                sackPacket.ranges[k].end = ByteUtil.readInt(packet.data, packet.dataOffset + 8 * k + 4);
            }
            // With an empty send queue there is nothing to mark.
            final Segment segment = this.segmentAt(0);
            if (segment == null) {
                Preconditions.check(this.sendQueue.size() == 0);
            }
            else if (sackPacket.count > 0 && !isSeqAfter(sackPacket.ranges[sackPacket.count - 1].end, this.sendNxt)) {
                Preconditions.check(sackPacket.ranges[sackPacket.count - 1].start != -33686019L);
                Preconditions.check(sackPacket.ranges[sackPacket.count - 1].end != -33686019L);
                // i indexes the ranges, n2 the send queue, and the local sendUna tracks how far
                // SACKed segments continue from the head.
                int i = 0;
                boolean unaAcked = false;
                int n2 = 0;
                long sendUna = this.sendUna;
                // Walks the send queue and the SACK ranges together, both in seq order. A segment
                // below the current range must end at or before it. A segment at or past the range
                // end moves the walk to the next range. Anything else lies inside the range and is
                // removed from the queue, which moves the next segment to the same index.
                while (i < sackPacket.count && n2 < this.sendQueue.size()) {
                    final Segment segment2 = this.sendQueue.get(n2);
                    if (isSeqBefore(segment2.header.seq, sackPacket.ranges[i].start)) {
                        Preconditions.check(isSeqAtOrBefore(segment2.length + segment2.header.seq, sackPacket.ranges[i].start));
                        ++n2;
                        continue;
                    }
                    if (isSeqAtOrAfter(segment2.header.seq, sackPacket.ranges[i].end)) {
                        ++i;
                        continue;
                    }
                    // segment3 is the segment after the removed one; a cursor pointing at the
                    // removed segment moves there.
                    final int n3 = n2 + 1;
                    final Segment segment3 = this.segmentAt(n3);
                    final Segment removed = this.sendQueue.remove(n2);
                    if (this.sendCursor instanceof Segment && removed.equals(this.sendCursor)) {
                        this.sendCursor = segment3;
                    }
                    Preconditions.check(isSeqAtOrBefore(segment2.header.seq + segment2.length, this.sendNxt));
                    Preconditions.check(segment2.header.seq + segment2.length <= sackPacket.ranges[i].end);
                    // Shrinking the range from the front lets the next segment be matched against
                    // the rest; an emptied range moves the walk to the next range.
                    sackPacket.ranges[i].start += segment2.length;
                    if (sackPacket.ranges[i].start == sackPacket.ranges[i].end) {
                        ++i;
                    }
                    // A segment at the running sendUna (the head, or one that follows SACKed head
                    // segments) goes back into the queue, and removeAckedSegments takes the run
                    // after the loop with its flight and outstanding bytes. The checks below
                    // therefore still compare against the old sendUna.
                    if (segment2.header.seq == sendUna) {
                        Preconditions.check(isSeqAtOrBefore(sendUna + segment2.length, this.sendNxt));
                        this.sendQueue.add(n2, removed);
                        sendUna += segment2.length;
                        unaAcked = true;
                        n2 = n3;
                        continue;
                    }
                    // A SACKed segment past the head leaves the flight counts here. It gives an
                    // RTT sample only when sent once, since a resent segment cannot be matched to
                    // one send time, and cwnd grows by its length.
                    Preconditions.check(isSeqAfter(segment2.header.seq, this.sendUna));
                    Preconditions.check(isSeqBefore(segment2.header.seq, this.sendNxt));
                    Preconditions.check(segment2.sendCount > 0);
                    this.bytesInFlight -= segment2.length;
                    Preconditions.check(this.outstandingBytes >= segment2.flightBytes);
                    this.outstandingBytes -= segment2.flightBytes;
                    if (segment2.sendCount == 1) {
                        this.updateRttEstimate(segment2);
                    }
                    this.updateCongestionWindow(segment2.length);
                    // segments still unacknowledged ahead of the SACKed one are candidates for fast retransmit
                    int index = 0;
                    Segment earlier = this.segmentAt(index);
                    // Stops at the segment after the removed one or at the first unsent segment.
                    // Each checkRetransmit call adds one duplicate signal, and the third resends
                    // the segment.
                    while (earlier != null && !earlier.equals(segment3) && !isSeqAtOrAfter(earlier.header.seq, this.sendNxt)) {
                        this.checkRetransmit(earlier);
                        earlier = this.segmentAt(++index);
                    }
                }
                // The run of head segments found above is acked as if the cumulative ack had
                // reached the local sendUna.
                if (unaAcked) {
                    Preconditions.check(this.sendQueue.size() > 0);
                    this.removeAckedSegments(sendUna);
                }
                this.finishPendingSend();
            }
        }
        // A packet with PROBE or PROBEACK, or with KA or KAS, is answered or used here and never
        // reaches the cumulative-ack branches below; a SACK packet does reach them.
        if ((packetHeader.flags & (RUDPControlFlags.CF_PROBE.value() | RUDPControlFlags.CF_PROBEACK.value())) > 0) {
            if ((packetHeader.flags & RUDPControlFlags.CF_PROBE.value()) == RUDPControlFlags.CF_PROBE.value()) {
                // The reply is a header-only ACK+PROBEACK with our ack and current window, so the
                // prober learns whether the window reopened.
                final PacketHeader packetHeader2 = new PacketHeader();
                packetHeader2.flags = (short)(RUDPControlFlags.CF_ACK.value() | RUDPControlFlags.CF_PROBEACK.value());
                packetHeader2.port = this.localPort;
                packetHeader2.seq = this.sendNxt;
                packetHeader2.ack = this.rcvNext;
                packetHeader2.window = (short)this.computeRecvWindow();
                if (this.transmitPacket(packetHeader2, packetHeader2.toBytes(), 12) == 0) {
                    RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
            else if (this.timers[TM_TYPE.TM_WINPROBE.ordinal()].active && this.peerWindow >= this.mss) {
                this.stopTimer(TM_TYPE.TM_WINPROBE.ordinal());
                if (this.sendUna != this.sendNxt) {
                    this.startTimer(TM_TYPE.TM_REXMT.ordinal());
                }
                this.outstandingBytes = 0L;
                this.sendCursor = this.segmentAt(0);
                for (int j = 0; j < this.sendQueue.size(); ++j) {
                    final Segment segment4 = this.sendQueue.get(j);
                    if (segment4.header.seq == this.sendNxt) {
                        break;
                    }
                    Preconditions.check(isSeqBefore(segment4.header.seq, this.sendNxt));
                    segment4.flightBytes = 0L;
                    segment4.dupAcks = 0L;
                }
                this.finishPendingSend();
                return;
            }
        }
        else if ((packetHeader.flags & (RUDPControlFlags.CF_KA.value() | RUDPControlFlags.CF_KAS.value())) > 0) {
            if ((packetHeader.flags & RUDPControlFlags.CF_KA.value()) == RUDPControlFlags.CF_KA.value()) {
                final PacketHeader packetHeader3 = new PacketHeader();
                packetHeader3.flags = (short)(RUDPControlFlags.CF_ACK.value() | RUDPControlFlags.CF_KAS.value());
                packetHeader3.port = this.localPort;
                packetHeader3.seq = this.sendNxt;
                packetHeader3.ack = this.rcvNext;
                packetHeader3.window = (short)this.computeRecvWindow();
                if (this.transmitPacket(packetHeader3, packetHeader3.toBytes(), 12) == 0) {
                    RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        }
        else if (isSeqAfter(packetHeader.ack, this.sendUna)) {
            this.removeAckedSegments(packetHeader.ack);
        }
        else if (packetHeader.ack == this.sendUna) {
            if (headerOnly) {
                if (this.sendQueue.size() > 0) {
                    this.checkRetransmit(this.sendQueue.get(0));
                }
                this.updateCongestionWindow(this.mss * 0);
                this.finishPendingSend();
            }
        }
        else {
            // A stale ack below sendUna acknowledges nothing new, so cwnd stays.
            this.finishPendingSend();
        }
    }
    
    /**
     * Counts duplicate signals in dupAcks: the first two only count, the third resends. Example
     * for a first resend outside recovery: cwnd 8000 and bytesInFlight 6000 give 8000 * 3 / 4 =
     * 6000; with ssthresh 10000 that becomes (6000 + 30000) / 4 = 9000; the floor is 2 * mss.
     */
    private void checkRetransmit(final Segment segment) {
        Preconditions.check(isSeqBefore(segment.header.seq, this.sendNxt));
        // dupAcks of 2 means this is the third signal.
        if (segment.dupAcks + 1L == 3L) {
            if (this.transmitSegment(segment)) {
                if (this.slowStartFlag) {
                    this.slowStartFlag = false;
                    this.recoverSeq = this.sendNxt;
                    long threshold = maxLong(this.cwnd, this.bytesInFlight) * 3L / 4L;
                    if (this.ssthresh != Integer.MAX_VALUE) {
                        threshold = (threshold + this.ssthresh * 3L) / 4L;
                    }
                    this.ssthresh = maxLong(threshold, this.mss * 2);
                }
                else if (isSeqAfter(this.sendNxt, this.recoverSeq)) {
                    this.recoverSeq = this.sendNxt;
                }
                // Restarting the retransmit timer from this send keeps a timeout from following
                // straight after a fast resend of the head.
                if (segment.header.seq == this.sendUna) {
                    this.timers[TM_TYPE.TM_REXMT.ordinal()].startTime = segment.lastSendTime;
                }
                // dupAcks becomes 3 only after a successful send; a failed send leaves 2, so the
                // next signal tries again.
                ++segment.dupAcks;
                segment.retransmitSeq = this.sendNxt;
            }
        }
        else if (segment.dupAcks >= 3L) {
            if (!isSeqAtOrAfter(segment.header.seq, segment.retransmitSeq) && System.currentTimeMillis() - segment.lastSendTime < this.rto) {
                return;
            }
            if (this.transmitSegment(segment)) {
                segment.retransmitSeq = this.sendNxt;
            }
        }
        else {
            ++segment.dupAcks;
        }
    }
    
    // sequence comparisons that stay correct across wrap-around
    private static boolean isSeqBefore(final long n, final long n2) {
        return n - n2 < 0L;
    }
    
    /**
     * withAck adds ACK for the SYN+ACK reply. The initial seq is 0. The SYN takes 5 sequence
     * numbers for its version payload, matching isSynPacket's 5-byte check and the peer's
     * rcvNext = seq + 5.
     */
    private boolean sendSyn(final boolean withAck) {
        int flags = RUDPControlFlags.CF_SYN.value();
        if (withAck) {
            flags |= RUDPControlFlags.CF_ACK.value();
        }
        // All send counters restart, so the SYN occupies sequence numbers 0 to 4.
        this.initialSeq = 0L;
        this.sendNxt = this.initialSeq;
        this.sendUna = this.initialSeq;
        this.sendSeqEnd = this.initialSeq;
        final Segment segment = new Segment();
        segment.header = new PacketHeader();
        segment.header.flags = (short)(flags | segment.header.flags);
        segment.header.seq = this.sendSeqEnd;
        segment.header.port = this.localPort;
        // Our receive window, in KiB.
        segment.header.window = (int)(this.rcvWindow >> 10);
        segment.length = 5L;
        segment.data = new byte[5];
        ByteWriter.writeShort(segment.data, (short)VER.VER_1.value());
        ByteWriter.writeLong(segment.data, 1, 0L);
        this.sendSeqEnd += 5L;
        // The SYN is queued like data, so the timer path can resend it and the handshake code
        // finds it at the head and removes it once acked.
        this.sendQueue.add(segment);
        this.transmitSegment(segment);
        return true;
    }
    
    /**
     * Carries only the error and connection id; setRecvRequest and deliverSegment send it once
     * recvTarget bytes are buffered.
     */
    private void dispatchRecvNotice(final SGRudpError sgRudpError) {
        final RecvNotice recvNotice = new RecvNotice();
        recvNotice.error = sgRudpError;
        recvNotice.connectionId = this.connectionId;
        final CallbackMessage callbackMessage = new CallbackMessage();
        callbackMessage.type = CALLBACK_TYPE.Callback_OnRecvNotice.value();
        callbackMessage.data = recvNotice;
        callbackMessage.param = 0L;
        this.transport.queueCallback(callbackMessage);
    }
    
    private void changeState(final RUDP_STATUS rudp_STATUS) {
        // The names are discarded; the calls only check that both states map to a known code.
        statusName(this.state);
        statusName(rudp_STATUS);
        this.state = rudp_STATUS;
    }
    
    /**
     * Only raises peerWindow: a smaller advertisement is ignored here, and the window shrinks only
     * as acks use it up in removeAckedSegments. Example: window field 48 gives 49152 bytes.
     */
    private void updateSendWindow(final PacketHeader packetHeader) {
        if ((packetHeader.flags & RUDPControlFlags.CF_ACK.value()) != RUDPControlFlags.CF_ACK.value()) {
            return;
        }
        // Packets older than what was received, or acks older than sendUna, are stale and ignored.
        if (isSeqBefore(packetHeader.seq, this.rcvNext)) {
            return;
        }
        if (isSeqBefore(packetHeader.ack, this.sendUna)) {
            return;
        }
        final long peerWindow = (long)packetHeader.window << 10;
        if (peerWindow > this.peerWindow) {
            this.peerWindow = peerWindow;
            this.lastWindowSeq = packetHeader.ack;
            // TM_WINPROBE stops before TM_REXMT starts, as startTimer requires.
            if (this.timers[TM_TYPE.TM_WINPROBE.ordinal()].active) {
                this.stopTimer(TM_TYPE.TM_WINPROBE.ordinal());
            }
            if (!this.timers[TM_TYPE.TM_REXMT.ordinal()].active && this.sendUna != this.sendNxt) {
                this.startTimer(TM_TYPE.TM_REXMT.ordinal());
            }
            if (this.sendCursor != null) {
                this.flushSendData();
            }
            if (this.state == RUDP_STATUS.SS_ESTABLISHED && this.blockedOnSend && this.isWindowOpen()) {
                this.blockedOnSend = false;
                this.dispatchSendResult(SGRudpError.RUDP_E_SUCCESS);
            }
        }
    }
    
    /**
     * flags are the control flags, and data, offset and length the payload slice. The length must
     * be 0..mss. The payload is copied, so the caller may reuse its array. A zero-length segment
     * takes no sequence space, except a FIN, which takes one so the peer's ack can cover it.
     */
    private boolean enqueueSegment(final int flags, final byte[] data, final int offset, final int length) {
        Preconditions.check(length >= 0 && length <= this.mss);
        final long sendSeqEnd = this.sendSeqEnd;
        final Segment segment = new Segment();
        segment.length = length;
        segment.sendCount = 0;
        segment.dupAcks = 0L;
        segment.retransmitSeq = 0L;
        segment.flightBytes = 0L;
        segment.firstSendTime = 0L;
        segment.header = new PacketHeader();
        segment.header.flags = (short)(segment.header.flags | flags);
        segment.header.seq = sendSeqEnd;
        segment.header.port = this.localPort;
        if (length > 0) {
            segment.data = new byte[length];
            System.arraycopy(data, offset, segment.data, 0, length);
        }
        this.sendSeqEnd += length;
        if ((flags & RUDPControlFlags.CF_FIN.value()) == RUDPControlFlags.CF_FIN.value()) {
            ++this.sendSeqEnd;
        }
        this.sendQueue.add(segment);
        // A null cursor means every earlier segment has been sent, so this one is next and must
        // start at sendNxt.
        if (this.sendCursor == null) {
            this.sendCursor = segment;
            Preconditions.check(segment.header.seq == this.sendNxt);
        }
        return true;
    }
    
    private static boolean isSeqAtOrBefore(final long n, final long n2) {
        return n - n2 <= 0L;
    }
    
    /**
     * Sends a queued segment, first time or again. It returns false without sending when the
     * segment has neither data nor FIN. It must not be called while the window is being probed.
     */
    private boolean transmitSegment(final Segment segment) {
        Preconditions.check(!this.timers[TM_TYPE.TM_WINPROBE.ordinal()].active);
        if (segment.length == 0L && (segment.header.flags & RUDPControlFlags.CF_FIN.value()) == 0) {
            return false;
        }
        // Ack and window are taken at each send, not when the segment was queued.
        this.fillAckFields(segment.header);
        final ByteWriter byteWriter = new ByteWriter();
        byteWriter.reset();
        segment.header.writeTo(byteWriter);
        if (segment.length > 0L) {
            byteWriter.write(segment.data, 0, (int) segment.length);
        }
        // A zero return from transmitPacket logs the caller and reports failure without touching
        // the counters or timers.
        if (this.transmitPacket(segment.header, byteWriter.toByteArray(), byteWriter.size()) == 0) {
            RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            return false;
        }
        ++this.transmitCount;
        // firstSendTime keeps the first send; lastSendTime moves each time and feeds RTT samples
        // and the rto tests.
        if (segment.sendCount == 0) {
            segment.firstSendTime = System.currentTimeMillis();
            segment.lastSendTime = segment.firstSendTime;
        }
        else {
            segment.lastSendTime = System.currentTimeMillis();
        }
        ++segment.sendCount;
        // A send with no retransmit timer running ends idle timing and starts TM_REXMT; while
        // TM_REXMT runs, TM_IDLE must be off.
        if (!this.timers[TM_TYPE.TM_REXMT.ordinal()].active) {
            if (this.timers[TM_TYPE.TM_IDLE.ordinal()].active) {
                this.stopTimer(TM_TYPE.TM_IDLE.ordinal());
            }
            this.startTimer(TM_TYPE.TM_REXMT.ordinal());
        }
        else {
            Preconditions.check(!this.timers[TM_TYPE.TM_IDLE.ordinal()].active);
        }
        // sendNxt and bytesInFlight grow only for the segment at sendNxt, so retransmissions are
        // not counted twice. A FIN moves sendNxt past its one sequence number.
        if (segment.header.seq == this.sendNxt) {
            this.sendNxt += segment.length;
            this.bytesInFlight += segment.length;
            if ((segment.header.flags & RUDPControlFlags.CF_FIN.value()) == RUDPControlFlags.CF_FIN.value()) {
                ++this.sendNxt;
            }
        }
        return true;
    }
    
    private static boolean isSeqAtOrAfter(final long n, final long n2) {
        return n - n2 >= 0L;
    }
    
    private static long maxLong(final long n, final long n2) {
        if (n < n2) {
            return n2;
        }
        return n;
    }
    
    /**
     * Returns null past either end, which the loops over the queue use as their stop.
     */
    private Segment segmentAt(final int index) {
        if (index < 0 || index >= this.sendQueue.size()) {
            return null;
        }
        return this.sendQueue.get(index);
    }
    
    // sends queued segments from the cursor while the congestion and peer windows allow
    private boolean sendWindowed(final long maxBytes) {
        // maxBytes caps the bytes sent in this call. The budget is min(cwnd - outstandingBytes,
        // maxBytes). Example: cwnd 2912, 1000 outstanding and maxBytes 1456 give 1456, room for two
        // 728-byte segments.
        Preconditions.check(this.sendCursor != null);
        // Nothing is sent when the queue is empty, cwnd is used up, or the window is being probed;
        // transmitSegment refuses to send during probing.
        if (this.sendQueue.size() <= 0) {
            return false;
        }
        if (this.outstandingBytes >= this.cwnd) {
            return false;
        }
        if (this.timers[TM_TYPE.TM_WINPROBE.ordinal()].active) {
            return false;
        }
        long budget = minLong(this.cwnd - this.outstandingBytes, maxBytes);
        Segment segment;
        if (this.sendCursor instanceof Segment) {
            segment = (Segment)this.sendCursor;
        }
        else {
            segment = null;
        }
        // Sending is bounded by the peer window counted from sendUna.
        Preconditions.check(this.sendUna == this.sendQueue.get(0).header.seq);
        Preconditions.check(isSeqAtOrBefore(this.sendUna, segment.header.seq));
        final long windowEnd = this.sendUna + this.peerWindow;
        while (this.sendCursor != null) {
            if (this.sendCursor instanceof Segment) {
                segment = (Segment)this.sendCursor;
            }
            // A segment that would end past the window stops the loop. Every exit performs the
            // same release of a sender blocked on a full window, when the window is open in
            // ESTABLISHED.
            if (isSeqAfter(segment.header.seq + segment.length, windowEnd)) {
                if (this.blockedOnSend && this.isWindowOpen() && this.state == RUDP_STATUS.SS_ESTABLISHED) {
                    this.blockedOnSend = false;
                    this.dispatchSendResult(SGRudpError.RUDP_E_SUCCESS);
                }
                return false;
            }
            // A segment larger than what is left of the budget waits for a later call; segments
            // are never split.
            if (segment.length > budget) {
                if (this.blockedOnSend && this.isWindowOpen() && this.state == RUDP_STATUS.SS_ESTABLISHED) {
                    this.blockedOnSend = false;
                    this.dispatchSendResult(SGRudpError.RUDP_E_SUCCESS);
                }
                return false;
            }
            final long currentTimeMillis = System.currentTimeMillis();
            // A segment sent less than rto ago is still treated as in flight and skipped, the
            // cursor moving on by its position in the queue.
            if (segment.sendCount > 0 && currentTimeMillis - segment.lastSendTime < this.rto) {
                final int index = this.sendQueue.indexOf(this.sendCursor);
                if (index + 1 < this.sendQueue.size()) {
                    this.sendCursorIndex = index + 1;
                    this.sendCursor = this.sendQueue.get(this.sendCursorIndex);
                }
                else {
                    this.sendCursor = null;
                }
                continue;
            }
            if (!this.transmitSegment(segment)) {
                if (this.blockedOnSend && this.isWindowOpen() && this.state == RUDP_STATUS.SS_ESTABLISHED) {
                    this.blockedOnSend = false;
                    this.dispatchSendResult(SGRudpError.RUDP_E_SUCCESS);
                }
                return false;
            }
            // flightBytes records what this send added to outstandingBytes, so an ack or SACK
            // takes back exactly that amount.
            this.outstandingBytes += segment.length;
            segment.flightBytes = segment.length;
            budget -= segment.length;
            if (this.sendCursor != null && this.sendQueue.contains(this.sendCursor)) {
                final int index2 = this.sendQueue.indexOf(this.sendCursor);
                if (index2 + 1 < this.sendQueue.size()) {
                    this.sendCursorIndex = index2 + 1;
                    this.sendCursor = this.sendQueue.get(this.sendCursorIndex);
                }
                else {
                    this.sendCursor = null;
                }
            }
        }
        if (this.blockedOnSend && this.isWindowOpen() && this.state == RUDP_STATUS.SS_ESTABLISHED) {
            this.blockedOnSend = false;
            this.dispatchSendResult(SGRudpError.RUDP_E_SUCCESS);
        }
        return true;
    }
    
    private static long minLong(final long n, final long n2) {
        if (n < n2) {
            return n;
        }
        return n2;
    }
    
    /**
     * ackedBytes is the number of bytes newly acked, and 0 leaves cwnd as it is. At or below
     * ssthresh, cwnd grows by ackedBytes; above it, by 3*ackedBytes*mss/cwnd. Example: mss 728,
     * cwnd 10000 and ackedBytes 728 add 158.
     */
    private void updateCongestionWindow(final long ackedBytes) {
        // Zero acked bytes change nothing, the clamps below included.
        if (ackedBytes == 0L) {
            return;
        }
        if (this.cwnd <= this.ssthresh) {
            this.cwnd += ackedBytes;
        }
        else {
            this.cwnd += 3L * ackedBytes * this.mss / this.cwnd;
        }
        // Clamped to at least 4 * mss, 2912 for mss 728, and otherwise to at most maxWindow; the
        // floor wins when maxWindow is below it.
        if (this.cwnd < this.mss * 4) {
            this.cwnd = this.mss * 4;
        }
        else if (this.cwnd > this.maxWindow) {
            this.cwnd = this.maxWindow;
        }
    }
    
    /**
     * Handles the cumulative ack. It drops head segments ending at or before ack and updates RTT,
     * flight counts, peer window, congestion window and timers. It also moves closing states on
     * once everything is acked.
     */
    private void removeAckedSegments(final long ack) {
        // Any cumulative ack resets the timeout count.
        this.retransmitCount = 0;
        Preconditions.check(isSeqAtOrBefore(ack, this.sendNxt));
        Preconditions.check(this.sendQueue.size() > 0);
        long ackedBytes = 0L;
        while (this.sendQueue.size() > 0) {
            final Segment seg1 = this.sendQueue.get(0);
            Segment segment = null;
            if (1 < this.sendQueue.size()) {
                segment = this.sendQueue.get(1);
            }
            // Segments starting at or past ack stay queued.
            if (isSeqAtOrAfter(seg1.header.seq, ack)) {
                break;
            }
            // A segment straddling ack fails this check, so acks must fall on segment boundaries.
            Preconditions.check(isSeqAtOrBefore(seg1.header.seq + seg1.length, ack));
            this.sendQueue.remove(0);
            Preconditions.check(isSeqBefore(seg1.header.seq, this.sendNxt));
            Preconditions.check(seg1.sendCount > 0);
            // Only segments sent once give an RTT sample.
            if (seg1.sendCount == 1) {
                this.updateRttEstimate(seg1);
            }
            ackedBytes += seg1.length;
            Preconditions.check(this.outstandingBytes >= seg1.flightBytes);
            this.outstandingBytes -= seg1.flightBytes;
            // A cursor pointing at a removed segment moves to the next one.
            if (this.sendCursor instanceof Segment && this.sendCursor.equals(seg1)) {
                this.sendCursor = segment;
            }
        }
        this.bytesAcked = new Counter(this.bytesAcked.value() + ackedBytes);
        this.bytesInFlight -= ackedBytes;
        // The peer's window counts from lastWindowSeq, so acked bytes without a fresh
        // advertisement use it up. Example: peerWindow 65536, sendUna 1000 and ack 3000 leave 63536.
        // The result floors at 0.
        if (ack != this.lastWindowSeq) {
            final long peerWindow = ack - this.sendUna;
            if (peerWindow < this.peerWindow) {
                this.peerWindow -= peerWindow;
            }
            else {
                this.peerWindow = 0L;
            }
        }
        // An empty queue means everything sent was acked.
        if (this.sendQueue.size() == 0) {
            Preconditions.check(this.bytesInFlight == 0L);
            Preconditions.check(this.maxWindow >= this.peerWindow);
        }
        else {
            Preconditions.check(this.sendQueue.get(0).header.seq == ack);
        }
        this.sendUna = ack;
        // With nothing left to send or resend, the timers stop and closing states advance:
        // FIN_WAIT_1 to FIN_WAIT_2, CLOSING to a 60 s TIME_WAIT, LAST_ACK to TIME_WAIT with
        // removal after 1 ms. These returns skip the cwnd and notification work below.
        if (this.sendQueue.size() == 0) {
            if (this.timers[TM_TYPE.TM_REXMT.ordinal()].active) {
                this.stopTimer(TM_TYPE.TM_REXMT.ordinal());
            }
            if (this.timers[TM_TYPE.TM_WINPROBE.ordinal()].active) {
                this.stopTimer(TM_TYPE.TM_WINPROBE.ordinal());
            }
            if (this.state == RUDP_STATUS.SS_FIN_WAIT_1) {
                this.changeState(RUDP_STATUS.SS_FIN_WAIT_2);
                return;
            }
            if (this.state == RUDP_STATUS.SS_CLOSING) {
                this.changeState(RUDP_STATUS.SS_TIME_WAIT);
                this.scheduleTimeWait(WAIT_TYPE.WAIT_2MSL);
                return;
            }
            if (this.state == RUDP_STATUS.SS_LAST_ACK) {
                this.changeState(RUDP_STATUS.SS_TIME_WAIT);
                this.scheduleTimeWait(WAIT_TYPE.WAIT_REMOVE);
                return;
            }
        }
        // Recovery ends once the ack reaches the sendNxt recorded when it began.
        if (!this.slowStartFlag && isSeqAtOrAfter(ack, this.recoverSeq)) {
            this.slowStartFlag = true;
        }
        this.updateCongestionWindow(ackedBytes);
        if (this.sendCursor != null) {
            Preconditions.check(this.sendQueue.size() > 0);
        }
        this.finishPendingSend();
        if (this.blockedOnSend && this.isWindowOpen() && this.state == RUDP_STATUS.SS_ESTABLISHED) {
            this.blockedOnSend = false;
            this.dispatchSendResult(SGRudpError.RUDP_E_SUCCESS);
        }
        // All sent data is acked. TM_REXMT stops before a probe or idle timer starts, since
        // startTimer rejects those while TM_REXMT runs. A peer window under mss starts probing; an
        // empty queue starts idle timing.
        if (this.sendUna == this.sendNxt) {
            Preconditions.check(this.bytesInFlight == 0L);
            Preconditions.check(this.outstandingBytes == 0L);
            if (this.isWindowOpen()) {
                if (this.state == RUDP_STATUS.SS_ESTABLISHED && this.blockedOnSend) {
                    this.blockedOnSend = false;
                    this.dispatchSendResult(SGRudpError.RUDP_E_SUCCESS);
                }
            }
            else if (this.peerWindow >= this.mss) {
                Preconditions.check(this.blockedOnSend);
                Preconditions.check(this.sendUna != this.sendSeqEnd);
                Preconditions.check(this.sendQueue.size() > 0);
            }
            this.stopTimer(TM_TYPE.TM_REXMT.ordinal());
            if (this.sendQueue.size() == 0) {
                Preconditions.check(this.sendCursor == null);
            }
            else {
                Preconditions.check(this.sendCursor != null);
            }
            if (this.peerWindow < this.mss) {
                this.startTimer(TM_TYPE.TM_WINPROBE.ordinal());
            }
            else if (this.sendQueue.size() == 0) {
                Preconditions.check(this.peerWindow <= this.maxWindow);
                this.startTimer(TM_TYPE.TM_IDLE.ordinal());
            }
        }
        else if (this.sendQueue.size() > 0) {
            final Segment segment2 = this.sendQueue.get(0);
            if (isSeqBefore(segment2.header.seq, this.sendNxt) && System.currentTimeMillis() - segment2.lastSendTime >= this.rto) {
                this.transmitSegment(segment2);
            }
            this.timers[TM_TYPE.TM_REXMT.ordinal()].startTime = segment2.lastSendTime;
            if (this.blockedOnSend && this.isWindowOpen() && this.state == RUDP_STATUS.SS_ESTABLISHED) {
                this.blockedOnSend = false;
                this.dispatchSendResult(SGRudpError.RUDP_E_SUCCESS);
            }
        }
    }
    
    /**
     * Restores pre-connection values: mss 532, cwnd 4 * mss = 2128, rto 3000 ms, rttVar 750, 64
     * KiB for both windows and the receive buffer, all timers inactive and all queues empty.
     * connectionId, connStats and the lock are kept.
     */
    private void resetState() {
        this.endpoint = new Endpoint();
        this.state = RUDP_STATUS.SS_CLOSED;
        this.localPort = 0;
        this.recvTarget = 0L;
        this.reading = false;
        this.readPending = false;
        this.blockedOnSend = false;
        this.sendContext = null;
        this.userContext = null;
        this.userParam = 0L;
        this.lastSendTime = 0L;
        this.lastRecvTime = 0L;
        this.sessionTag = 0L;
        this.lastDataTime = 0L;
        this.closeRequested = false;
        this.sendCursor = null;
        this.sendCursorIndex = 0;
        this.sendSeqEnd = 0L;
        this.sendNxt = 0L;
        this.sendUna = 0L;
        this.mss = 532;
        this.srtt = 0.0;
        this.rttVar = 750.0;
        this.rto = 3000;
        this.lastRttSample = 3000L;
        this.retransmitCount = 0;
        this.cwnd = this.mss * 4;
        this.ssthresh = Integer.MAX_VALUE;
        this.maxWindow = 65536L;
        this.peerWindow = 65536L;
        this.rcvConsumed = 0L;
        this.rcvNext = 0L;
        this.rcvWindow = 65536L;
        this.rcvBufferSize = 65536L;
        this.lastWindowSeq = 0L;
        // New Timer objects replace any from an earlier connection before all are marked inactive.
        for (int i = 0; i < TM_TYPE.TM_MAX.ordinal(); ++i) {
            this.timers[i] = new Timer();
        }
        for (int j = 0; j < TM_TYPE.TM_MAX.ordinal(); ++j) {
            this.timers[j].active = false;
        }
        this.bytesInFlight = 0L;
        this.outstandingBytes = 0L;
        this.initialSeq = 0L;
        this.peerInitialSeq = -1L;
        this.ackCount = 0L;
        this.transmitCount = 0L;
        this.lastCongestionSeq = this.sendNxt;
        this.slowStartFlag = true;
        this.txCounter = 0;
        this.rxCounter = 0;
        this.bytesSent = new Counter();
        this.bytesAcked = new Counter();
        this.recvBuffer = new RecvBuffer();
        this.timerManager = new TimerManager(this);
        this.recvQueue.clear();
        this.pendingRecvList.clear();
        this.sackRanges.clear();
        this.sendQueue.clear();
    }
    
    /**
     * Counts queued but unacked data, sent or not, against the peer window. Example: sendUna 0,
     * sendSeqEnd 70000 and peerWindow 65536 give false.
     */
    private boolean isWindowOpen() {
        Preconditions.check(isSeqAtOrAfter(this.sendSeqEnd, this.sendUna));
        return this.sendSeqEnd - this.sendUna < this.peerWindow;
    }
    
    private void dispatchSendResult(final SGRudpError sgRudpError) {
        final SendResult sendResult = new SendResult();
        sendResult.error = sgRudpError;
        sendResult.connectionId = this.connectionId;
        sendResult.userContext = this.userContext;
        sendResult.userParam = this.userParam;
        sendResult.sendContext = this.sendContext;
        final CallbackMessage callbackMessage = new CallbackMessage();
        callbackMessage.type = CALLBACK_TYPE.Callback_OnSend.value();
        callbackMessage.data = sendResult;
        callbackMessage.param = 0L;
        this.transport.queueCallback(callbackMessage);
    }
    
    /**
     * Budget of two segments per call, 1456 bytes with mss 728.
     */
    private boolean flushSendData() {
        return this.sendWindowed(this.mss * 2);
    }
    
    /**
     * Idle and probe timers stop first because startTimer refuses TM_REXMT while either runs and
     * transmitSegment refuses to send during probing. The FIN is a zero-length FIN+ACK segment at
     * sendSeqEnd, queued behind any data still waiting.
     */
    private boolean sendFin() {
        if (this.timers[TM_TYPE.TM_IDLE.ordinal()].active) {
            this.stopTimer(TM_TYPE.TM_IDLE.ordinal());
        }
        if (this.timers[TM_TYPE.TM_WINPROBE.ordinal()].active) {
            this.stopTimer(TM_TYPE.TM_WINPROBE.ordinal());
        }
        if (!this.timers[TM_TYPE.TM_REXMT.ordinal()].active) {
            this.startTimer(TM_TYPE.TM_REXMT.ordinal());
        }
        this.enqueueSegment(RUDPControlFlags.CF_FIN.value() | RUDPControlFlags.CF_ACK.value(), null, 0, 0);
        this.flushSendData();
        return true;
    }
    
    /**
     * A header-only ACK at sendNxt; fillAckFields supplies ack and window.
     */
    private boolean sendAck() {
        final PacketHeader packetHeader = new PacketHeader();
        packetHeader.flags = (short)RUDPControlFlags.CF_ACK.value();
        packetHeader.port = this.localPort;
        packetHeader.seq = this.sendNxt;
        this.fillAckFields(packetHeader);
        final ByteWriter byteWriter = new ByteWriter();
        byteWriter.reset();
        packetHeader.writeTo(byteWriter);
        if (this.transmitPacket(packetHeader, byteWriter.toByteArray(), byteWriter.size()) == 0) {
            RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            return false;
        }
        return true;
    }
    
    /**
     * Reports at most the eight lowest ranges, the same objects held in sackRanges. Each must
     * start above rcvNext and within 64 KiB of it.
     */
    private boolean sendSack() {
        final SackPacket pkt = new SackPacket();
        pkt.header = new PacketHeader();
        pkt.header.flags = (short)(RUDPControlFlags.CF_ACK.value() | RUDPControlFlags.CF_SACK.value());
        pkt.header.port = this.localPort;
        pkt.header.seq = this.sendNxt;
        this.fillAckFields(pkt.header);
        final int n = (int)minLong(8L, this.sackRanges.size());
        Preconditions.check(n > 0);
        pkt.count = (short)n;
        Preconditions.check(isSeqAtOrAfter(pkt.header.ack, this.rcvNext));
        int i = 0;
        int n2 = 0;
        while (i < n) {
            pkt.ranges[i] = this.sackRanges.get(n2);
            Preconditions.check(isSeqBefore(this.rcvNext, pkt.ranges[i].start));
            Preconditions.check(isSeqBefore(pkt.ranges[i].start, this.rcvNext + 65536L));
            ++i;
            ++n2;
        }
        Preconditions.check(pkt.ranges[i - 1].start != -33686019L);
        Preconditions.check(pkt.ranges[--i].end != -33686019L);
        final ByteWriter byteWriter = new ByteWriter();
        byteWriter.reset();
        pkt.writeTo(byteWriter);
        if (this.transmitPacket(pkt.header, byteWriter.toByteArray(), byteWriter.size()) == 0) {
            RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            return false;
        }
        return true;
    }
    
    /**
     * A plain ACK when nothing is held out of order, a SACK otherwise.
     */
    private void sendAckOrSack() {
        if (this.sackRanges.size() == 0) {
            this.sendAck();
            return;
        }
        this.sendSack();
    }
    
    /**
     * The caller must pass a SYN-flagged packet; it is valid only with exactly 5 payload bytes
     * whose version is VER_1.
     */
    public static boolean isSynPacket(final Packet packet) {
        Preconditions.check((packet.header.flags & RUDPControlFlags.CF_SYN.value()) == RUDPControlFlags.CF_SYN.value());
        return packet.dataLength == 5 && new VersionHeader(packet.data, packet.dataOffset, packet.dataLength).version == VER.VER_1.value();
    }
    
    /**
     * The index must be a timer between TM_COUNTER_START and TM_MAX other than TM_TIMER_START.
     * TM_REXMT excludes TM_IDLE and TM_WINPROBE; starting records the current time.
     */
    private void startTimer(final int timer) {
        Preconditions.check(timer > TM_TYPE.TM_COUNTER_START.ordinal() && timer < TM_TYPE.TM_MAX.ordinal() && timer != TM_TYPE.TM_TIMER_START.ordinal());
        if (timer == TM_TYPE.TM_WINPROBE.ordinal()) {
            Preconditions.check(!this.timers[TM_TYPE.TM_REXMT.ordinal()].active);
        }
        else if (timer == TM_TYPE.TM_IDLE.ordinal()) {
            Preconditions.check(!this.timers[TM_TYPE.TM_REXMT.ordinal()].active);
        }
        else if (timer == TM_TYPE.TM_REXMT.ordinal()) {
            Preconditions.check(!this.timers[TM_TYPE.TM_IDLE.ordinal()].active);
            Preconditions.check(!this.timers[TM_TYPE.TM_WINPROBE.ordinal()].active);
        }
        this.timers[timer].active = true;
        this.timers[timer].startTime = System.currentTimeMillis();
    }
    
    /**
     * Clears the flag only; startTime keeps its last value.
     */
    private void stopTimer(final int timer) {
        if (!this.timers[TM_TYPE.TM_REXMT.ordinal()].active && !this.timers[TM_TYPE.TM_WINPROBE.ordinal()].active) {
            Preconditions.check(timer > TM_TYPE.TM_COUNTER_START.ordinal() && timer < TM_TYPE.TM_MAX.ordinal() && timer != TM_TYPE.TM_TIMER_START.ordinal());
        }
        this.timers[timer].active = false;
    }
    
    // hands an in-order segment to the application, or handles the peer's FIN
    private void deliverSegment(final Packet packet) {
        // A FIN is acked at once. ESTABLISHED moves to CLOSE_WAIT and reports
        // RUDP_E_REMOTE_DISCONNECT through OnError. FIN_WAIT_1 moves to CLOSING, and FIN_WAIT_2
        // goes to TIME_WAIT for 60 s. Any other state fails the check. The FIN takes one sequence
        // number, so rcvNext moves past it before the ack.
        if ((packet.header.flags & RUDPControlFlags.CF_FIN.value()) == RUDPControlFlags.CF_FIN.value()) {
            ++this.rcvNext;
            this.sendAck();
            if (this.state == RUDP_STATUS.SS_ESTABLISHED) {
                this.changeState(RUDP_STATUS.SS_CLOSE_WAIT);
                final ErrorResult errorResult = new ErrorResult();
                errorResult.error = SGRudpError.RUDP_E_REMOTE_DISCONNECT;
                errorResult.connectionId = this.connectionId;
                errorResult.userContext = this.userContext;
                errorResult.userParam = this.userParam;
                final CallbackMessage callbackMessage = new CallbackMessage();
                callbackMessage.type = CALLBACK_TYPE.Callback_OnError.value();
                callbackMessage.data = errorResult;
                callbackMessage.param = 0L;
                this.transport.queueCallback(callbackMessage);
            }
            else if (this.state == RUDP_STATUS.SS_FIN_WAIT_1) {
                this.changeState(RUDP_STATUS.SS_CLOSING);
            }
            else if (this.state == RUDP_STATUS.SS_FIN_WAIT_2) {
                this.changeState(RUDP_STATUS.SS_TIME_WAIT);
                this.scheduleTimeWait(WAIT_TYPE.WAIT_2MSL);
            }
            else {
                Preconditions.check(false);
            }
        }
        else {
            // Non-FIN packets must carry payload past the 12-byte header.
            Preconditions.check(packet.length - 12 > 0);
            // While the application holds recvBuffer the packet waits in pendingRecvList, and
            // rcvConsumed is not advanced, so its bytes keep taking window space.
            if (this.reading) {
                this.pendingRecvList.add(packet);
                return;
            }
            Preconditions.check(packet.data != null && packet.dataLength > 0);
            this.recvBuffer = this.appendToRecvBuffer((int)this.recvTarget, packet.data, packet.dataOffset, packet.dataLength);
            // rcvConsumed advances now that the bytes are in recvBuffer, which may send a window
            // update.
            this.consumeRecvSegment(packet);
            // Notifies once per request, when recvTarget bytes are buffered.
            if (this.recvTarget != 0L && !this.readPending && this.recvBuffer.length >= this.recvTarget) {
                this.readPending = true;
                this.dispatchRecvNotice(SGRudpError.RUDP_E_SUCCESS);
            }
        }
    }
    
    private static boolean isSeqAfter(final long n, final long n2) {
        return n - n2 > 0L;
    }
    
    /**
     * Samples from lastSendTime, the only send for a segment sent once; lastRttSample keeps the
     * raw value, the estimate at most 5000. First sample: srtt = sample, rttVar = sample / 2.
     * Later: rttVar = 0.75 * rttVar + 0.25 * abs(srtt - sample), srtt = 0.875 * srtt + 0.125 *
     * sample. rto = srtt + max(4 * rttVar, 50), at most 5000. Example: 200 gives srtt 200, rttVar
     * 100, rto 600; then 120 gives rttVar 95, srtt 190, rto 570.
     */
    private void updateRttEstimate(final Segment segment) {
        double sample = System.currentTimeMillis() - segment.lastSendTime;
        this.lastRttSample = (long)sample;
        if (sample > 5000.0) {
            sample = 5000.0;
        }
        double newRttVar = 0.0;
        double newSrtt = 0.0;
        if (this.srtt == 0.0) {
            newSrtt = sample;
            newRttVar = sample / 2.0;
        }
        else {
            newRttVar = 0.75 * this.rttVar + 0.25 * Math.abs(this.srtt - sample);
            newSrtt = sample * 0.125 + this.srtt * 0.875;
        }
        this.srtt = newSrtt;
        this.rttVar = newRttVar;
        this.rto = (int)(this.srtt + maxLong((long)(4.0 * this.rttVar), 50L));
        if (this.rto >= 5000) {
            this.rto = 5000;
        }
    }

	/**
	 * Passes the address and short value to the engine's connect and returns its result.
	 */
	@Override
	public final long sendDatagram(NetAddress addr, short rand) {
		return transport.connect(addr, rand);
	}

	/**
	 * Hands the data to the engine's send under this connection's id.
	 */
	@Override
	public final boolean sendMessageRawOverride(byte[] data, int len, Object send_context) {
    	return transport.send(this.connectionId, data, len, send_context);
	}

    /**
     * Called with the buffer the application is done with. When that buffer alone meets recvTarget
     * it is returned and the request closed. When it is empty or short of an open target, parked
     * packets are appended to recvBuffer one by one until recvTarget is met, returning recvBuffer,
     * or until the list runs out, returning null. With no open request, reading and readPending
     * are cleared and null returned.
     */
    public final RecvBuffer drainRecvBuffer(final RecvBuffer recvBuffer) {
        boolean b = false;
        if (recvBuffer.length == 0L) {
            if (this.recvTarget == 0L) {
                this.readPending = false;
                this.reading = false;
                return null;
            }
            b = true;
        }
        else if (recvBuffer.length > 0L) {
            if (this.recvTarget > 0L && recvBuffer.length >= this.recvTarget) {
                this.recvTarget = 0L;
                return recvBuffer;
            }
            if (this.recvTarget > 0L) {
                b = true;
            }
        }
        else {
            Preconditions.check(false);
        }
        if (b) {
            RecvBuffer recvBuffer2;
            while (true) {
                if (this.pendingRecvList.size() <= 0) {
                    this.readPending = false;
                    this.reading = false;
                    return null;
                }
                final Packet packet = this.pendingRecvList.remove(0);
                Preconditions.check(packet.data != null && packet.dataLength > 0);
                this.recvBuffer = this.appendToRecvBuffer((int)this.recvTarget, packet.data, packet.dataOffset, packet.dataLength);
                this.consumeRecvSegment(packet);
                if (this.recvBuffer.length < this.recvTarget) {
                    continue;
                }
                recvBuffer2 = this.recvBuffer;
                this.recvTarget = 0L;
                break;
            }
            return recvBuffer2;
        }
        this.readPending = false;
        this.reading = false;
        return null;
    }
    
    /**
     * Takes the connection's ReentrantLock; each call needs a matching unlock.
     */
    public final void lock() {
        this.reentrantLock.lock();
    }
    
    public final void setConnectionId(final long connectionId) {
        this.connectionId = connectionId;
    }
    
    /**
     * Entry point for a parsed packet, handled by state. ESTABLISHED and FIN_WAIT_1 first update
     * the send window and process acks, then pass data or FIN to reassembly; a packet that
     * reassembly consumes ends the call, and any other continues into the state chain below.
     */
    public final void onPacketReceived(Packet packet) {
        final PacketHeader packetHeader = packet.header;
        if (this.state == RUDP_STATUS.SS_ESTABLISHED || this.state == RUDP_STATUS.SS_FIN_WAIT_1) {
            this.updateSendWindow(packetHeader);
            if ((packetHeader.flags & RUDPControlFlags.CF_ACK.value()) == RUDPControlFlags.CF_ACK.value()) {
                this.processIncomingPacket(packet);
            }
            // In these two states SACK packets carry ranges rather than stream data and skip
            // reassembly.
            if ((packetHeader.flags & RUDPControlFlags.CF_SACK.value()) != RUDPControlFlags.CF_SACK.value()
                    && (packet.length > 12 || (packetHeader.flags & RUDPControlFlags.CF_FIN.value()) == RUDPControlFlags.CF_FIN.value())) {
                packet = this.reassembleSegment(packetHeader, packet);
                if (packet == null) {
                    return;
                }
            }
        }
        // A valid SYN sets up the receive side: rcvNext and rcvConsumed to seq + 5, past the
        // version payload; the peer window from its KiB field; and maxWindow to that window, which
        // then caps cwnd. A SYN+ACK answers it. Other packets are only logged.
        if (this.state == RUDP_STATUS.SS_LISTEN) {
            if ((packetHeader.flags & RUDPControlFlags.CF_SYN.value()) != RUDPControlFlags.CF_SYN.value()) {
                RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            else if (!isSynPacket(packet)) {
                RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            else {
                this.peerInitialSeq = packetHeader.seq;
                this.rcvNext = this.peerInitialSeq + 5L;
                this.rcvConsumed = this.rcvNext;
                this.peerWindow = (long)packetHeader.window << 10;
                this.lastWindowSeq = this.peerInitialSeq;
                this.maxWindow = this.peerWindow;
                this.changeState(RUDP_STATUS.SS_SYN_RCVD_PASSIVE);
                this.sendSyn(true);
            }
        }
        else if (this.state == RUDP_STATUS.SS_SYN_SENT) {
            if ((packetHeader.flags & RUDPControlFlags.CF_SYN.value()) != RUDPControlFlags.CF_SYN.value()) {
                RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            else if (!isSynPacket(packet)) {
                RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            else if ((packetHeader.flags & RUDPControlFlags.CF_ACK.value()) == RUDPControlFlags.CF_ACK.value()
                    && packetHeader.ack != this.sendNxt) {
                RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            else {
                this.peerInitialSeq = packetHeader.seq;
                this.rcvNext = this.peerInitialSeq + 5L;
                this.rcvConsumed = this.rcvNext;
                this.peerWindow = (long)packetHeader.window << 10;
                this.lastWindowSeq = this.peerInitialSeq;
                this.maxWindow = this.peerWindow;
                // Only SYN set, without ACK.
                if ((packetHeader.flags & (RUDPControlFlags.CF_SYN.value() | RUDPControlFlags.CF_ACK.value())) == RUDPControlFlags.CF_SYN.value()) {
                    // simultaneous open: answer the peer's SYN with our SYN+ACK
                    this.changeState(RUDP_STATUS.SS_SYN_RCVD_ACTIVE);
                    // Our queued SYN gains ACK and the peer's rcvNext and goes out again as the
                    // SYN+ACK.
                    this.sendQueue.get(0).header.flags |= RUDPControlFlags.CF_ACK.value();
                    this.sendQueue.get(0).header.ack = this.rcvNext;
                    Preconditions.check(this.sendQueue.size() == 1);
                    this.transmitSegment(this.sendQueue.get(0));
                }
                else {
                    // SYN+ACK accepted: our SYN leaves the queue, sendUna moves past its 5
                    // sequence numbers, and an ACK completes the handshake before OnConnect is
                    // queued.
                    this.changeState(RUDP_STATUS.SS_ESTABLISHED);
                    final Segment seg = this.sendQueue.remove(0);
                    Preconditions.check((seg.header.flags & RUDPControlFlags.CF_SYN.value()) == RUDPControlFlags.CF_SYN.value());
                    Preconditions.check(seg.length == 5L);
                    Preconditions.check(seg.header.seq == this.sendUna);
                    Preconditions.check(this.sendQueue.size() == 0);
                    this.bytesInFlight -= seg.length;
                    Preconditions.check(this.outstandingBytes == 0L);
                    Preconditions.check(this.bytesInFlight == 0L);
                    this.retransmitCount = 0;
                    this.sendUna += seg.length;
                    if (this.sendUna == this.sendNxt) {
                        this.stopTimer(TM_TYPE.TM_REXMT.ordinal());
                    }
                    this.sendAck();
                    this.dispatchConnectResult(SGRudpError.RUDP_E_SUCCESS);
                }
            }
        }
        else if (this.state != RUDP_STATUS.SS_SYN_RCVD_PASSIVE && this.state != RUDP_STATUS.SS_SYN_RCVD_ACTIVE) {
            // Our FIN is already acked, so only window updates and incoming data or FIN are
            // handled.
            if (this.state == RUDP_STATUS.SS_FIN_WAIT_2) {
                this.updateSendWindow(packetHeader);
                if (packet.length - 12 > 0 || (packet.header.flags & RUDPControlFlags.CF_FIN.value()) == RUDPControlFlags.CF_FIN.value()) {
                    this.reassembleSegment(packetHeader, packet);
                }
            }
            else if (this.state == RUDP_STATUS.SS_CLOSING) {
                this.updateSendWindow(packetHeader);
                if (packet.length - 12 > 0 || (packet.header.flags & RUDPControlFlags.CF_FIN.value()) == RUDPControlFlags.CF_FIN.value()) {
                    if ((packet = this.reassembleSegment(packetHeader, packet)) == null) {
                        return;
                    }
                }
                if ((packetHeader.flags & RUDPControlFlags.CF_ACK.value()) == RUDPControlFlags.CF_ACK.value()) {
                    this.processIncomingPacket(packet);
                }
            }
            else if (this.state == RUDP_STATUS.SS_TIME_WAIT) {
                this.updateSendWindow(packetHeader);
                if (packet.length - 12 <= 0
                        && (packet.header.flags & RUDPControlFlags.CF_FIN.value()) != RUDPControlFlags.CF_FIN.value()
                        || this.reassembleSegment(packetHeader, packet) != null) {
                    this.sendAck();
                }
            }
            else if (this.state == RUDP_STATUS.SS_LAST_ACK) {
                this.updateSendWindow(packetHeader);
                if (packet.length - 12 > 0 || (packet.header.flags & RUDPControlFlags.CF_FIN.value()) == RUDPControlFlags.CF_FIN.value()) {
                    if ((packet = this.reassembleSegment(packetHeader, packet)) == null) {
                        return;
                    }
                }
                if ((packetHeader.flags & RUDPControlFlags.CF_ACK.value()) == RUDPControlFlags.CF_ACK.value()) {
                    this.processIncomingPacket(packet);
                }
            }
            else if ((packet.header.flags & RUDPControlFlags.CF_FIN.value()) == RUDPControlFlags.CF_FIN.value()) {
                this.updateSendWindow(packetHeader);
                if (this.state == RUDP_STATUS.SS_ESTABLISHED && packetHeader.seq == this.rcvNext && packetHeader.ack == this.sendNxt) {
                    this.changeState(RUDP_STATUS.SS_CLOSE_WAIT);
                    this.enqueueSegment(RUDPControlFlags.CF_FIN.value(), null, 0, 0);
                    this.flushSendData();
                    this.scheduleTimeWait(WAIT_TYPE.WAIT_REMOVE);
                }
            }
        }
        else if ((packetHeader.flags & (RUDPControlFlags.CF_SYN.value() | RUDPControlFlags.CF_ACK.value())) == RUDPControlFlags.CF_SYN.value()) {
            if (!isSynPacket(packet)) {
                RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            else {
                Preconditions.check(packet.dataLength == 5);
                if (packetHeader.seq == this.peerInitialSeq) {
                    // the peer repeated its SYN: resend ours
                    Preconditions.check(this.sendQueue.size() == 1);
                    this.transmitSegment(this.sendQueue.get(0));
                    RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        }
        else if ((packetHeader.flags & RUDPControlFlags.CF_ACK.value()) == RUDPControlFlags.CF_ACK.value()
                && packetHeader.ack == this.sendNxt
                && ((packetHeader.flags & RUDPControlFlags.CF_SYN.value()) != RUDPControlFlags.CF_SYN.value() || packetHeader.seq == this.peerInitialSeq)
                && ((packetHeader.flags & RUDPControlFlags.CF_SYN.value()) == RUDPControlFlags.CF_SYN.value() || packetHeader.seq == this.rcvNext)) {
            final Segment seg = this.sendQueue.remove(0);
            Preconditions.check(seg.header.seq == this.sendUna);
            Preconditions.check(seg.length == 5L);
            Preconditions.check(seg.header.seq == this.sendUna);
            Preconditions.check(this.sendQueue.size() == 0);
            this.bytesInFlight -= seg.length;
            Preconditions.check(this.bytesInFlight == 0L);
            Preconditions.check(this.outstandingBytes == 0L);
            this.sendUna += seg.length;
            this.retransmitCount = 0;
            if (this.sendUna == this.sendNxt) {
                this.stopTimer(TM_TYPE.TM_REXMT.ordinal());
            }
            // SYN_RCVD_ACTIVE reports OnConnect and SYN_RCVD_PASSIVE reports OnAccept with the
            // endpoint; the state becomes ESTABLISHED after the callback is queued.
            if (this.state == RUDP_STATUS.SS_SYN_RCVD_ACTIVE) {
                this.dispatchConnectResult(SGRudpError.RUDP_E_SUCCESS);
            }
            else if (this.state == RUDP_STATUS.SS_SYN_RCVD_PASSIVE) {
                final AcceptResult acceptResult = new AcceptResult();
                acceptResult.error = SGRudpError.RUDP_E_SUCCESS;
                acceptResult.connectionId = this.connectionId;
                acceptResult.userContext = this.userContext;
                acceptResult.userParam = this.userParam;
                acceptResult.endpoint = this.endpoint;
                final CallbackMessage callbackMessage = new CallbackMessage();
                callbackMessage.type = CALLBACK_TYPE.Callback_OnAccept.value();
                callbackMessage.data = acceptResult;
                callbackMessage.param = 0L;
                this.transport.queueCallback(callbackMessage);
            }
            else {
                Preconditions.check(false);
            }
            this.changeState(RUDP_STATUS.SS_ESTABLISHED);
        }
        else {
            RudpEngine.logCaller(Thread.currentThread().getStackTrace()[2].getFileName(), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

	public final void setUserContext(Object user_context) {
		this.userContext = user_context;
	}

	/**
	 * Forwards the size to the engine's sendEvent for this connection.
	 */
	@Override
	public final boolean checkEventState(int size) {
        return this.transport.sendEvent(this.connectionId, size);
	}

	/**
	 * Prepares a connection for a SYN that arrived: the local port comes from the SYN header's
	 * port field, and a RUDP_EVENT_TICK is posted after 50 ms. The SYN itself is answered when it
	 * passes through onPacketReceived in LISTEN.
	 */
	public final boolean acceptConnection(NetAddress remote_addr,
									long connid,
									PacketHeader syn_pkt,
                                    long now_msec
	) {
        this.changeState(RUDP_STATUS.SS_LISTEN);
        this.localPort = syn_pkt.port;
        this.endpoint.set(remote_addr, this.localPort);
        this.connStats.set(remote_addr, this.localPort);
        this.connectionId = connid;
        this.lastSendTime = now_msec;
        this.lastRecvTime = now_msec;
        this.transport.postEventTimed(connid, RUDP_ENENT.RUDP_EVENT_TICK.ordinal(), 50L, 0L, true);
        return true;
	}

	/**
	 * Active open: mss 728 and a 64 KiB receive buffer, a RUDP_EVENT_TICK after 50 ms, then
	 * SYN_SENT and the SYN.
	 */
	public final boolean connect(NetAddress remote_addr,
						   short local_port,
						   long connectionId
	) {
        this.endpoint.set(remote_addr, local_port);
        this.connStats.set(remote_addr, local_port);
        this.localPort = local_port;
        this.connectionId = connectionId;
        this.mss = 728;
        this.rcvBufferSize = 65536L;
        this.rcvWindow = 65536L;
        this.lastSendTime = System.currentTimeMillis();
        this.lastRecvTime = this.lastSendTime;
        this.transport.postEventTimed(connectionId, RUDP_ENENT.RUDP_EVENT_TICK.ordinal(), 50L, 0L, true);
        this.changeState(RUDP_STATUS.SS_SYN_SENT);
        this.sendSyn(false);
        return true;
	}

	/**
	 * Splits the data into mss-sized segments, then sends what the windows and a two-segment
	 * budget allow. Example: 2000 bytes with mss 728 queue 728, 728 and 544. OnSend success is
	 * queued at once while the peer window still has room for everything queued; otherwise
	 * blockedOnSend defers it to the ack paths.
	 */
	public final boolean sendData(byte[] data, int offset, int len,
                            Object send_context
	) {
        Preconditions.check(data != null && len > 0);
        // The result is unused; the call only checks that sendSeqEnd is not behind sendUna.
        this.isWindowOpen();
        this.sendContext = send_context;
        int n4;
        for (int n3 = len; n3 > 0; n3 -= n4) {
            if (this.mss > n3) {
                n4 = n3;
            }
            else {
                n4 = this.mss;
            }
            this.enqueueSegment(RUDPControlFlags.CF_ACK.value(), data, offset, n4);
            offset += n4;
        }
        if (this.sendQueue.size() > 0) {
            Preconditions.check(this.sendQueue.get(0).header.seq == this.sendUna);
        }
        if (this.sendCursor != null) {
            this.flushSendData();
        }
        if (this.isWindowOpen()) {
            this.blockedOnSend = false;
            this.dispatchSendResult(SGRudpError.RUDP_E_SUCCESS);
        }
        else {
            assert this.sendUna != this.sendNxt;
            this.blockedOnSend = true;
        }
        return true;
	}

	@Override
	public final boolean sendMessage(byte[] data, int len, Object send_context) {
		return this.sendMessageRawOverride(data, len, send_context);
	}

	/**
	 * Releases the lock taken by lock.
	 */
	public final void unlock() {
		this.reentrantLock.unlock();
	}

	public final void setUserParam(long user_param) {
		this.userParam = user_param;
	}

	/**
	 * Advances rcvConsumed by the bytes moved into recvBuffer. A window-update ACK goes out when
	 * the last advertised window was under a quarter of the buffer and unread data plus that
	 * window is at most half. Example with 65536: rcvWindow 10000 and 20000 unread give 30000 <=
	 * 32768, so an ACK is sent.
	 */
	public final void consumeRecvSegment(final Packet packet) {
        this.rcvConsumed += packet.dataLength;
        Preconditions.check(isSeqAtOrBefore(this.rcvConsumed, this.rcvNext));
        if (this.rcvWindow < this.rcvBufferSize / 4L && this.rcvNext - this.rcvConsumed + this.rcvWindow <= this.rcvBufferSize / 2L) {
            this.sendAck();
        }
    }

	/**
	 * Opens a request for max_size bytes and returns false while one is already open. A zero size
	 * is stored and logged. If enough is buffered and the application holds no buffer, the notice
	 * goes out now; otherwise deliverSegment sends it as data arrives.
	 */
	public final boolean setRecvRequest(int max_size) {
		boolean ret_code = true;

		if (this.recvTarget > 0) 
		{
    		ret_code = false;
        	RudpEngine.logCaller (
                Thread.currentThread().getStackTrace()[2].getFileName(),
                Thread.currentThread().getStackTrace()[2].getMethodName(),
                Thread.currentThread().getStackTrace()[2].getLineNumber());
		} 
		else 
		{
        	this.recvTarget = max_size;
        
        	if (max_size == 0) 
        	{
            	RudpEngine.logCaller (
                    Thread.currentThread().getStackTrace()[2].getFileName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        	} 
        	else if ((this.reading == false) && (this.recvBuffer.length >= max_size)) 
        	{
            	this.readPending = true;
            	dispatchRecvNotice(SGRudpError.RUDP_E_SUCCESS);
        	}
		}

		return ret_code;
	}

	public final void setSessionTag(long sync_tag) {
		this.sessionTag = sync_tag;
	}

	/**
	 * The engine closes the id first; local state is then reset whatever it returned, keeping
	 * connectionId.
	 */
	@Override
	public final boolean close() {
        boolean result = transport.close(connectionId);
        resetState();
		return result;
	}

	public final Endpoint getEndpoint() {
		return this.endpoint;
	}

	public final void setLastDataTime(long last_data_time_msec) {
		this.lastDataTime = last_data_time_msec;
	}

	@Override
	public final int getConnectionId() {
		return (int)this.connectionId;
	}

	/**
	 * This and the three queries after it are answered by the engine for this connection id, not
	 * from local state.
	 */
	@Override
	public final boolean isOpen() {
		return transport.isOpen(this.connectionId);
	}

	@Override
	public final boolean isFinished() {
		return transport.isFinished(this.connectionId);
	}

	@Override
	public final boolean hasError() {
		return transport.hasError(this.connectionId);
	}

	@Override
	public final boolean isRemoteClosed() {
		return transport.isRemoteClosed(this.connectionId);
	}

	public final void snapshotState() {
	}

	public final RUDP_STATUS getState() {
		return this.state;
	}

	public final long getSessionTag() {
		return this.sessionTag;
	}

	public final long getLastDataTime() {
		return this.lastDataTime;
	}

	public final boolean isCloseRequested() {
		return this.closeRequested;
	}

	public final void requestClose() {
		this.closeRequested = true;
	}

	public final ConnStats getConnStats() {
		return this.connStats;
	}

	public final void setRecvTime(long recv_time_msec) {
		this.lastRecvTime = recv_time_msec;
	}

	public final void setSendTime(long send_time_msec) {
		this.lastSendTime = send_time_msec;
	}

	public final SessionHandler getHandler() {
		return this.handler;
	}

	/**
	 * Timer work for one call, in order: retransmit timeout, window probe, idle reset, 75 s
	 * receive timeout, keepalive.
	 */
	public final void checkTimers() {
    	if (timers[TM_TYPE.TM_REXMT.ordinal()].active) 
    	{
        	if (sendUna == sendNxt) 
        	{
            	//none to rxmt.
            	timers[TM_TYPE.TM_REXMT.ordinal()].active = false;
        	} 
        	else 
        	{
            	final long time = System.currentTimeMillis();
            
            	// Applies to SS_ESTABLISHED and states declared after it in RUDP_STATUS; earlier
            	// ones use the handshake branch below.
            	if (this.state.ordinal() >= RUDP_STATUS.SS_ESTABLISHED.ordinal()) 
            	{
                	// We are in the middle of an established connection - expect rxmt timeouts
                	if (time - timers[TM_TYPE.TM_REXMT.ordinal()].startTime >= rto) 
                	{
                    	Preconditions.check(!timers[TM_TYPE.TM_IDLE.ordinal()].active);
                    	Preconditions.check(!timers[TM_TYPE.TM_WINPROBE.ordinal()].active);
                    	// retransmitCount counts consecutive timeouts until an ack resets it.
                    	++retransmitCount;
                    
                    	// Share of the data sent since the previous timeout that has been acked.
                    	// Example: lastCongestionSeq 1000, sendUna 1950 and sendNxt 2000 give
                    	// 0.95.
                    	float outstanding_percent = 0.0F;

                    	if (this.lastCongestionSeq < this.sendNxt) 
                    	{
                    		if (this.lastCongestionSeq < this.sendUna) 
                    		{
                    			outstanding_percent = ((float) (this.sendUna - this.lastCongestionSeq))/((float) (this.sendNxt - this.lastCongestionSeq));
                    		}
                    	}
                    	lastCongestionSeq = sendNxt;
                    	
                    	// The second consecutive timeout outside recovery lowers ssthresh from
                    	// flightsize = max(bytesInFlight, cwnd), cut to 3/4 above 0.9 acked or to
                    	// 1/2 above 0.5, floor 4 * mss, then averaged 1:3 with an existing
                    	// ssthresh. Example: flightsize 8000, share 0.95 and ssthresh 10000 give
                    	// (6000 + 30000) / 4 = 9000.
                    	if (retransmitCount == 2 && slowStartFlag) 
                    	{
                        	slowStartFlag = false;
                        	recoverSeq = sendNxt;
                        	long flightsize = maxLong(bytesInFlight, cwnd);
                        	
                        	if (ssthresh != Integer.MAX_VALUE) 
                        	{
                            	if (outstanding_percent > 0.9) 
                            	{
                                	flightsize = maxLong(flightsize * 3L / 4L, mss * 4);
                            	} 
                            	else if (outstanding_percent > 0.5) 
                            	{
                                	flightsize = maxLong(flightsize / 2L, mss * 4);
                            	}
                            	ssthresh = (flightsize + 3L * ssthresh) / 4L;
                        	} 
                        	else if (outstanding_percent > 0.9) 
                        	{
                            	flightsize = maxLong(flightsize * 3L / 4L, mss * 4);
                            	ssthresh = flightsize;
                        	} 
                        	else if (outstanding_percent > 0.5) 
                        	{
                            	flightsize = maxLong(flightsize / 2L, mss * 4);
                            	ssthresh = flightsize;
                        	} 
                        	else 
                        	{
                            	ssthresh = flightsize;
                        	}
                    	}
                    	// The first timeout halves cwnd, with floor 4 * mss.
                    	if (retransmitCount == 1) 
                    	{
                    		cwnd = maxLong(cwnd / 2L, mss * 4);
                    	}
                    	// Resending restarts at the head: flight counts of all sent segments are
                    	// zeroed so sendWindowed resends those older than rto, with a budget of 4
                    	// * mss, or 2 * mss from the third timeout on.
                    	sendCursor = sendQueue.get(0);
                    	if (sendCursor != null) 
                    	{
                        	Preconditions.check(((Segment) sendCursor).header.seq == sendUna);
                        	outstandingBytes = 0L;
                        	for (int i = 0; i < sendQueue.size(); ++i) 
                        	{
                            	final Segment segment = sendQueue.get(i);
                            	if (segment.header.seq == sendNxt) 
                            	{
                                	Preconditions.check(segment.flightBytes == 0L);
                                	break;
                            	}
                            	Preconditions.check(isSeqBefore(segment.header.seq, sendNxt));
                            	segment.flightBytes = 0L;
                        	}
                        	if (retransmitCount >= 3) 
                        	{
                            	sendWindowed(mss * 2);
                        	} 
                        	else 
                        	{
                            	sendWindowed(mss * 4);
                        	}
                        	// The timer restarts from the head's last send. rto doubles, at most
                        	// 5000, only if packets arrived since the previous timeout, and both
                        	// counters restart.
                        	final Segment seg = sendQueue.get(0);
                        	timers[TM_TYPE.TM_REXMT.ordinal()].startTime = seg.lastSendTime;
                        	seg.dupAcks = 0L;
                        	if (ackCount > 0L) 
                        	{
                        		rto <<= 1;
                            	if (rto >= 5000) 
                            	{
                                	rto = 5000;
                            	}
                        	}
                        	ackCount = 0L;
                        	transmitCount = 0L;
                    	} 
                    	else 
                    	{
                        	Preconditions.check(false);
                        	timers[TM_TYPE.TM_REXMT.ordinal()].active = false;
                    	}
                	}
            	} 
            	else 
            	{
                	// not established yet: only a lone SYN or FIN segment is retransmitted
                	final Segment segment2 = sendQueue.get(0);
                	// For states declared before SS_ESTABLISHED only a lone SYN or FIN is resent,
                	// every 200 ms, without rto backoff.
                	if (sendQueue.size() == 1 && (segment2.header.flags & (RUDPControlFlags.CF_SYN.value() | RUDPControlFlags.CF_FIN.value())) > 0 && 
                		time - timers[TM_TYPE.TM_REXMT.ordinal()].startTime >= 200L) 
                	{
                    	++retransmitCount;
                    	timers[TM_TYPE.TM_REXMT.ordinal()].startTime = System.currentTimeMillis();
                    	sendCursor = null;
                    	transmitSegment(segment2);
                	}
            	}
        	}
    	}

    	long time = System.currentTimeMillis();
    	// Probing sends a header-only ACK+PROBE at sendNxt once 2 * rto has passed since the probe
    	// timer started; the peer's PROBEACK is handled in processIncomingPacket.
    	if (timers[TM_TYPE.TM_WINPROBE.ordinal()].active && time - timers[TM_TYPE.TM_WINPROBE.ordinal()].startTime > rto * 2) 
    	{
        	Preconditions.check(!timers[TM_TYPE.TM_REXMT.ordinal()].active);
        	PacketHeader hdr = new PacketHeader();
        	hdr.flags = (short) (RUDPControlFlags.CF_ACK.value() | RUDPControlFlags.CF_PROBE.value());
        	hdr.port = this.localPort;
        	hdr.seq = sendNxt;
        	hdr.ack = rcvNext;
        	hdr.window = (short) computeRecvWindow();
        	if (transmitPacket(hdr, hdr.toBytes(), 12) == 0) {
            	RudpEngine.logCaller (
                	Thread.currentThread().getStackTrace()[2].getFileName(),
                	Thread.currentThread().getStackTrace()[2].getMethodName(),
                	Thread.currentThread().getStackTrace()[2].getLineNumber());
        	} 
        	else 
        	{
            	RudpEngine.debugTrace();
        	}
    	}

    	time = System.currentTimeMillis();
    	// After 16 * rto with the idle timer running, 48 s at rto 3000, cwnd drops back to 4 *
    	// mss.
    	if (timers[TM_TYPE.TM_IDLE.ordinal()].active && time - timers[TM_TYPE.TM_IDLE.ordinal()].startTime > rto * 16) 
    	{
        	Preconditions.check(!timers[TM_TYPE.TM_REXMT.ordinal()].active && !timers[TM_TYPE.TM_WINPROBE.ordinal()].active);
        	//the connection was idle, so now we could be at slow start
        	cwnd = mss * 4;
        	stopTimer(TM_TYPE.TM_IDLE.ordinal());
    	}

    	time = System.currentTimeMillis();
    	// With nothing received for 75 s outside LISTEN: SYN_RCVD_PASSIVE and SYN_SENT abort with
    	// an OnConnect RUDP_E_RETRANSMIT_TIMEOUT, other states except ESTABLISHED close and
    	// schedule removal, and every case stops TM_REXMT.
    	if (time - lastRecvTime > 75000L && state != RUDP_STATUS.SS_LISTEN) 
    	{
        	if (state != RUDP_STATUS.SS_ESTABLISHED) 
        	{
            	if (state == RUDP_STATUS.SS_SYN_RCVD_PASSIVE || state == RUDP_STATUS.SS_SYN_SENT) 
            	{
                	changeState(RUDP_STATUS.SS_ABORTED);
                	dispatchConnectResult(SGRudpError.RUDP_E_RETRANSMIT_TIMEOUT);
            	} 
            	else 
            	{
                	changeState(RUDP_STATUS.SS_CLOSED);
                	scheduleTimeWait(WAIT_TYPE.WAIT_REMOVE);
            	}
        	}
        	stopTimer(TM_TYPE.TM_REXMT.ordinal());
    	}

    	time = System.currentTimeMillis();
    	// A KA goes out after 6 s without sending in ESTABLISHED with an empty queue; since every
    	// send moves lastSendTime, that is at most one per 6 s. The peer's KAS answer refreshes
    	// lastRecvTime.
    	if (time - lastSendTime > 6000L && state == RUDP_STATUS.SS_ESTABLISHED && sendQueue.size() == 0) 
    	{
        	PacketHeader hdr = new PacketHeader();
        	hdr.flags = (short) (RUDPControlFlags.CF_ACK.value() | RUDPControlFlags.CF_KA.value());
        	hdr.port = this.localPort;
        	hdr.seq = sendNxt;
        	hdr.ack = rcvNext;
        	hdr.window = (short) computeRecvWindow();
        	if (transmitPacket(hdr, hdr.toBytes(), 12) == 0) 
        	{
            	RudpEngine.logCaller (
                	Thread.currentThread().getStackTrace()[2].getFileName(),
                	Thread.currentThread().getStackTrace()[2].getMethodName(),
                	Thread.currentThread().getStackTrace()[2].getLineNumber());
        	}
    	}
	}

	/**
	 * Hands out recvBuffer only when it already holds recvTarget bytes, closing the request and
	 * setting reading so later data parks until drainRecvBuffer. A short buffer clears readPending
	 * and returns null; with no request it returns null.
	 */
	public final RecvBuffer takeRecvBuffer() {
		RecvBuffer local_buff = null;
		if (this.recvTarget > 0L) 
		{
		    if (recvTarget > recvBuffer.length) 
		    {
		        this.readPending = false;
		    } 
		    else 
		    {
		        this.recvTarget = 0L;
		        this.reading = true;
		        local_buff = recvBuffer;
		    }
		}

		return local_buff;
	}

	/**
	 * Returns true when a close step starts. ESTABLISHED sends FIN and enters FIN_WAIT_1;
	 * CLOSE_WAIT sends FIN and enters LAST_ACK. LISTEN, SYN_SENT, both SYN_RCVD states and ABORTED
	 * go straight to CLOSED with removal after 1 ms. CLOSED and the states already closing are
	 * only logged and return false.
	 */
	public final boolean shutdown() {
		boolean result = false;
		if (state == RUDP_STATUS.SS_CLOSED) 
		{
        	RudpEngine.logCaller (
                Thread.currentThread().getStackTrace()[2].getFileName(),
                Thread.currentThread().getStackTrace()[2].getMethodName(),
                Thread.currentThread().getStackTrace()[2].getLineNumber());
		} 
		else if (state != RUDP_STATUS.SS_LISTEN && state != RUDP_STATUS.SS_SYN_SENT
				&& state != RUDP_STATUS.SS_SYN_RCVD_PASSIVE && state != RUDP_STATUS.SS_SYN_RCVD_ACTIVE) 
		{
			if (state == RUDP_STATUS.SS_ESTABLISHED) 
			{
		        sendFin();
				changeState(RUDP_STATUS.SS_FIN_WAIT_1);
	        	result = true;
			} 
			else if (state == RUDP_STATUS.SS_CLOSE_WAIT) 
			{
		        sendFin();
				changeState(RUDP_STATUS.SS_LAST_ACK);
	        	result = true;
			} 
			else if (state == RUDP_STATUS.SS_ABORTED) 
			{
				changeState(RUDP_STATUS.SS_CLOSED);
		        scheduleTimeWait(WAIT_TYPE.WAIT_REMOVE);
	        	result = true;
			} 
			else 
			{
	        	RudpEngine.logCaller (
	                Thread.currentThread().getStackTrace()[2].getFileName(),
	                Thread.currentThread().getStackTrace()[2].getMethodName(),
	                Thread.currentThread().getStackTrace()[2].getLineNumber());
			}
		} 
		else 
		{
			changeState(RUDP_STATUS.SS_CLOSED);
	        scheduleTimeWait(WAIT_TYPE.WAIT_REMOVE);
        	result = true;
		}
		return result;
	}
}
