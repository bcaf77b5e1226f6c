/*
 * Owns one socket. Connect opens it and the output stream, Send frames outgoing packets, and the
 * thread's run loop reads frames and hands each one to ServerBase.onReceive. Connect must succeed
 * before start or Send, since both use the connected socket and stream. Any read error, including
 * one caused by Close from another thread, ends the loop with a final onReceive whose body is
 * null.
 */
package com.beldevo.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

// One TCP connection to a device: packets are [type][length][body], ints in network order.
public class SocketEngine extends Thread {
    private static final int CONNECT_TIMEOUT = 5000;

    private ServerBase       m_ServerBase    = null;
    private Socket           m_Socket        = new Socket();
    private DataOutputStream m_Output        = null;

    public SocketEngine(ServerBase iServer) {
        m_ServerBase = iServer;
        // As a daemon, a reader blocked on a silent device does not keep the JVM running.
        setDaemon(true);
    }

    public boolean Connect(String strHost, int iPort) {
        try {
            // Only the connect has a time limit; later reads block until data arrives, the stream
            // ends or Close runs.
            m_Socket.connect(new InetSocketAddress(strHost, iPort), CONNECT_TIMEOUT);
            m_Output = new DataOutputStream(m_Socket.getOutputStream());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Synchronized so that frames sent from different threads don't interleave: type 1 with a
     * 10-byte body writes 00000001, then 0000000A, then the 10 bytes.
     */
    public synchronized boolean Send(int itype, byte[] databuf) {
        try {
            m_Output.writeInt(itype);
            m_Output.writeInt(databuf.length);
            m_Output.write(databuf);
            m_Output.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void run() {
        try {
            DataInputStream iInput = new DataInputStream(m_Socket.getInputStream());
            while (true) {
                int itype = iInput.readInt();
                // A length of 0 gives an empty body that is still passed on, and readFully joins a
                // body that arrives over several TCP reads.
                byte[] databuf = new byte[iInput.readInt()];
                iInput.readFully(databuf);
                m_ServerBase.onReceive(this, databuf, itype);
            }
        } catch (IOException e) {
            // The end of the stream also lands here, because readInt throws EOFException.
            m_ServerBase.onReceive(this, null, 0);
        }
    }

    public void Close() {
        try {
            m_Socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
