// Stand-in written for strukpom: replaces com.dantsu.escposprinter.connection.tcp.TcpConnection of
// the ESC/POS thermal printer library: a network printer reached by a plain TCP socket (port 9100 style).
package com.dantsu.escposprinter.connection.tcp;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects a plain socket with a 30-second timeout; in this stub each write is sent and flushed at
 * once, unlike the library, which holds bytes until send().
 */
public class TcpConnection extends DeviceConnection {

    private static final int CONNECT_TIMEOUT_MS = 30000;

    private final String address;
    private final int port;
    private Socket socket;

    public TcpConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public TcpConnection connect() throws EscPosConnectionException {
        if (this.isConnected()) {
            return this;
        }
        try {
            this.socket = new Socket();
            this.socket.connect(new InetSocketAddress(this.address, this.port), CONNECT_TIMEOUT_MS);
            this.outputStream = this.socket.getOutputStream();
        } catch (IOException | IllegalArgumentException e) {
            this.disconnect();
            throw new EscPosConnectionException("Unable to connect to TCP device " + this.address + ":" + this.port);
        }
        return this;
    }

    @Override
    public TcpConnection disconnect() {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.socket = null;
        }
        this.outputStream = null;
        return this;
    }
}
