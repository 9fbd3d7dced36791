package com.mivino.net.p2p.rudp;

/**
 * The RUDP constants. Where value() is not a flag bit or a version number, it is the ordinal.
 */
public final class SGRudpTypes {

    // Ordinals are compared with SS_ESTABLISHED, so the order is part of the protocol.
    public enum RUDP_STATUS {
        SS_CLOSED, SS_LISTEN, SS_SYN_RCVD_PASSIVE, SS_SYN_RCVD_ACTIVE, SS_SYN_SENT, SS_ESTABLISHED,
        SS_FIN_WAIT_1, SS_FIN_WAIT_2, SS_CLOSING, SS_TIME_WAIT, SS_CLOSE_WAIT, SS_LAST_ACK, SS_ABORTED
    }

    public enum TM_TYPE {
        TM_COUNTER_START, TM_TIMER_START, TM_REXMT, TM_WINPROBE, TM_IDLE, TM_MAX
    }

    // A timer key is the session id plus the event's ordinal shifted left by 24.
    public enum RUDP_ENENT {
        RUDP_EVENT_TICK, RUDP_EVENT_TIME_WAIT, RUDP_EVENT_UNSEND, RUDP_EVENT_UNRECV, RUDP_EVENT_BASE
    }

    // One bit each in header byte 0.
    public enum RUDPControlFlags {
        CF_SYN, CF_ACK, CF_FIN, CF_SACK, CF_PROBE, CF_PROBEACK, CF_KA, CF_KAS;

        public int value() {
            return 1 << ordinal();
        }
    }

    public enum CALLBACK_TYPE {
        Callback_OnError, Callback_OnAccept, Callback_OnConnect, Callback_OnSend, Callback_OnRecv, Callback_OnRecvNotice;

        public int value() {
            return ordinal();
        }
    }

    public enum TT_TYPE {
        TT_CALLBACK, TT_RECEIVE, TT_SEND;

        public int value() {
            return ordinal();
        }
    }

    public enum VER {
        VER_1;

        public int value() {
            return ordinal() + 1;
        }
    }

    public enum WAIT_TYPE {
        WAIT_2MSL, WAIT_REMOVE
    }
}
