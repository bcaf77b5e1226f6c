/*
 * Makes one blocking TCP exchange with the traversal server: connect, send the serial, then read
 * the answer into the caller's buffer. The caller sizes info to the record it expects, because
 * readFully blocks until the buffer is full. GetVersionType leaves the socket open, and only
 * Destroy closes it.
 */
package com.beldevo.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// Asks the traversal server for a serial: it answers the version type (little-endian int),
// then, when not 0, the Nat_Server_Info of the address to log in through.
public class NatTraveral {
    private static final int TIMEOUT   = 5000;

    /**
     * Made with the object and never replaced, so a second GetVersionType on the same instance
     * cannot connect again and returns 0.
     */
    private Socket           m_Socket  = new Socket();

    public int GetVersionType(String strSerial, String strServer, int iPort, byte[] info) {
        try {
            m_Socket.connect(new InetSocketAddress(strServer, iPort), TIMEOUT);
            // The same 5 s limit then applies to each read, so a silent server ends in
            // SocketTimeoutException and a result of 0.
            m_Socket.setSoTimeout(TIMEOUT);
            m_Socket.getOutputStream().write((strSerial + "\n").getBytes(StandardCharsets.UTF_8));
            DataInputStream iInput = new DataInputStream(m_Socket.getInputStream());
            byte[] version = new byte[4];
            iInput.readFully(version);
            int iVersion = ByteBuffer.wrap(version).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (iVersion != 0) {
                // info is filled only for a non-zero version, and for 0 it keeps its earlier
                // contents.
                iInput.readFully(info);
            }
            return iVersion;
        } catch (IOException e) {
            // A network error also returns 0, the same value as a zero version.
            return 0;
        }
    }

    public void Destroy() {
        try {
            m_Socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
