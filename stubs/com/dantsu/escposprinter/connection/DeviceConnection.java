// Stand-in written for strukpom: replaces com.dantsu.escposprinter.connection.DeviceConnection of
// the ESC/POS thermal printer library: a printer link (Bluetooth, TCP or USB) that bytes are written to.
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;

public abstract class DeviceConnection {

    protected OutputStream outputStream;

    /**
     * Opens the link. Calling it on an open link does nothing.
     */
    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public abstract DeviceConnection disconnect();

    public boolean isConnected() {
        return this.outputStream != null;
    }

    public void write(byte[] bytes) throws EscPosConnectionException {
        if (!this.isConnected()) {
            throw new EscPosConnectionException("Unable to send data to the printer: not connected");
        }
        try {
            this.outputStream.write(bytes);
            this.outputStream.flush();
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to send data to the printer: " + e.getMessage());
        }
    }
}
