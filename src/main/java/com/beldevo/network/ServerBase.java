/*
 * Client side of one device login. connect opens a SocketEngine to the device or to the traversal
 * host and sends a LOGIN_REQUEST. onReceive runs on that engine's reader thread and turns the
 * LOGIN_ANSWER into a SocketInterface report. m_SocketEngine names the live connection; connect
 * closes the previous one first, and events from any other engine are dropped.
 */
package com.beldevo.network;

import java.nio.charset.StandardCharsets;

public class ServerBase {
    /**
     * Type codes in SocketEngine frames: requests go out as 1, and only answers read as 2 are
     * handled.
     */
    static final int        LOGIN_REQUEST       = 1;
    static final int        LOGIN_ANSWER        = 2;

    private ServerInterface m_ServerInterface   = null;
    private SocketInterface m_SocketInterface   = null;
    private String          m_strUserName       = null;
    private String          m_strPassword       = null;
    private boolean         m_bLoginDevice      = false;
    private int             m_iServerType       = 0;
    private String          m_strServerAddress  = null;
    /**
     * Package-visible, and LoginTest reads it to join the reader thread; it is null while there is
     * no connection.
     */
    SocketEngine            m_SocketEngine      = null;

    public ServerBase(ServerInterface iServer, SocketInterface iSocket, String strUserName, String strPassword,
            boolean bLoginDevice) {
        m_ServerInterface = iServer;
        m_SocketInterface = iSocket;
        m_strUserName = strUserName;
        m_strPassword = strPassword;
        m_bLoginDevice = bLoginDevice;
    }

    public void setServerType(int iServerType) {
        m_iServerType = iServerType;
    }

    public String GetServerAddress() {
        return m_strServerAddress;
    }

    public void SetServerAddress(String strServerAddress) {
        m_strServerAddress = strServerAddress;
    }

    // address: "host" or "host:httpPort"; the login goes to the device's command port
    public boolean createConnection(int iServerType, String strAddress, int iDataPort, int iCmdPort) {
        return connect(iServerType, strAddress, HostOf(strAddress), iCmdPort, "");
    }

    // through NAT: the serial's login goes to "host[:port]" of the traversal server or the device
    public boolean createConnection(int iServerType, String strSerial, String strTraversalAddress, int iReserve) {
        int index = strTraversalAddress.indexOf(":");
        // Without a colon the port is 80, and a non-numeric port makes parseInt throw
        // NumberFormatException out of this method.
        int iPort = index == -1 ? 80 : Integer.parseInt(strTraversalAddress.substring(index + 1));
        // The serial becomes both the recorded address and the third line of the login.
        return connect(iServerType, strSerial, HostOf(strTraversalAddress), iPort, strSerial);
    }

    private static String HostOf(String strAddress) {
        int index = strAddress.indexOf(":");
        return index == -1 ? strAddress : strAddress.substring(0, index);
    }

    private synchronized boolean connect(int iServerType, String strAddress, String strHost, int iPort,
            String strSerial) {
        CloseConnection();
        m_iServerType = iServerType;
        m_strServerAddress = strAddress;

        // A failed connect returns before the field is set, so it stays null, as CloseConnection
        // left it.
        SocketEngine iSocket = new SocketEngine(this);
        if (!iSocket.Connect(strHost, iPort)) {
            return false;
        }
        // Stored before start so that the reader thread's first onReceive passes the identity
        // check.
        m_SocketEngine = iSocket;
        iSocket.start();
        // Three lines separated by newlines; a direct login leaves the serial empty, as in
        // "admin\n1234\n".
        String strLogin = m_strUserName + "\n" + m_strPassword + "\n" + strSerial;
        return iSocket.Send(LOGIN_REQUEST, strLogin.getBytes(StandardCharsets.UTF_8));
    }

    // databuf is null when the connection has ended
    public void onReceive(SocketEngine iSocket, byte[] databuf, int itype) {
        // Ignores engines that a later connect replaced or that CloseConnection detached.
        if (iSocket != m_SocketEngine) {
            return;
        }
        if (databuf == null) {
            // The connection ended on its own, so 101 is reported with a null item.
            m_SocketEngine = null;
            m_SocketInterface.onSocketInformation(101, null);
            return;
        }
        if (itype != LOGIN_ANSWER) {
            return;
        }

        // "code[\nchannel count\nMAC]": 0 logged in, 1 wrong user or password, 3 not this serial's device
        String[] answer = new String(databuf, StandardCharsets.UTF_8).split("\n");
        // For example, "0\n4\n00:11:22:33:44:55" yields an item with 4 channels and MAC
        // "001122334455", while "1" reports code 1 with a null item.
        int code = Integer.parseInt(answer[0]);
        DeviceItem iItem = null;
        if (code == 0) {
            iItem = new DeviceItem();
            iItem.m_ServerClient = this;
            iItem.m_iTotalChannelCount = Integer.parseInt(answer[1]);
            iItem.m_strMac = GlobalUnit.GetMacFormat(answer[2]);
        }
        m_SocketInterface.onSocketInformation(code, iItem);
    }

    public synchronized void CloseConnection() {
        // The field is cleared under the lock before the socket closes, so the reader's closing
        // null event fails the identity check and a deliberate close reports no 101.
        SocketEngine iSocket = m_SocketEngine;
        m_SocketEngine = null;
        if (iSocket != null) {
            iSocket.Close();
        }
    }

    /**
     * The connection is the only resource this class holds.
     */
    public void CloseAllResource() {
        CloseConnection();
    }
}
