// Stand-in for the maker's com.mivino.ioframe library, which can't be had: one connected TCP
// socket. Each frame goes out behind a 4-byte length, so a read returns one whole frame.
package com.mivino.ioframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public final class IoChannel {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public IoChannel(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    public synchronized boolean send(byte[] data, int length) {
        try {
            out.writeInt(length);
            out.write(data, 0, length);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The next frame, or null once the peer has closed. Past the idle timeout it throws
     * SocketTimeoutException.
     */
    public byte[] read() throws IOException {
        try {
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            return frame;
        } catch (EOFException e) {
            return null;
        }
    }

    // Seconds without a frame before a read started after this call reports the timeout; 0 for none.
    public boolean setIdleTimeout(long seconds) {
        try {
            socket.setSoTimeout((int) (seconds * 1000));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
