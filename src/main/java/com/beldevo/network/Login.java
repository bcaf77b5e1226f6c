/*
 * Logs in to a device server and keeps retrying until the login succeeds. startConnect arms a
 * Timer whose task calls startHttpConnect. That method probes the server over HTTP for its type
 * and ports, then connectServer picks a ServerBase subclass and opens the connection. A dot-less
 * server ID that cannot be reached directly goes through TraversalServer instead. Results come
 * back through onSocketInformation, which saves the device on success and stops the timer.
 * m_bConnectState is the gate between attempts, and m_bExit, guarded by m_ExitLock, stops
 * connectServer from building a client after a release.
 */
package com.beldevo.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class Login implements SocketInterface {

    private Context                m_iContext              = null;
    private ServerInterface        m_ServerInterface       = null;
    private ServerBase             m_ServerClient          = null;

    private String                 m_strServerName         = null;
    private String                 m_strServerAddress      = null;
    private String                 m_strUserName           = null;
    private String                 m_strPassword           = null;

    private int                    m_iServerDataPort       = 0;
    private int                    m_iServerCmdPort        = 0;

    private Timer                  m_Timer                 = null;
    private TimerTask              m_TimerTask             = null;
    /**
     * When true, a code-0 success adds the device as a new global item under a distinct name; when
     * false, it updates the stored item instead. It is cleared after the first matching success.
     */
    private boolean                m_bNeedAdd              = false;
    /**
     * Values 0 and 2 make failures go to the callback. Any other value only re-arms
     * m_bConnectState so the timer retries quietly. A first success with 0 marks the item as the
     * login device and sets this to -1, so later failures are retried silently.
     */
    private int                    m_iLoginDevice          = 0;

    private int                    m_iDeviceType           = 0;

    /**
     * The release methods set this under m_ExitLock, and connectServer checks it under the same
     * lock; startConnect clears it again.
     */
    private boolean                m_bExit                 = false;
    private ReentrantLock          m_ExitLock              = new ReentrantLock();

    /**
     * Set when the last attempt went through NAT traversal; onSocketInformation then matches the
     * client against m_strServerAddress instead of the local address.
     */
    private boolean                m_bTraversal            = false;
    private String                 m_strLocalAddress       = null;

    /**
     * Gate for the timer task: an attempt starts only while this is true and clears it first.
     * Failure paths, ReleaseTimer and every socket callback set it back to true to allow the next
     * attempt.
     */
    volatile boolean               m_bConnectState         = true;
    /**
     * connectmutex serializes startHttpConnect; mutex guards the creation and cancelling of the
     * timer.
     */
    Object                         connectmutex            = new Object();
    Object                         mutex                   = new Object();

    SocketEngine                   socket                  = null;
    /**
     * Set to 6 or 8 by TraversalServer and passed to createConnection; connectServer and OnReceive
     * use their own parameter or local of the same name instead.
     */
    int                            iServerType             = 0;

    public Login(Context context, ServerInterface callback, String strServerName, String strServerAddress,
            String localAddress, String strUsename, String strPassword, boolean needAdd, int iLoginFirst,
            int deviceType) {
        m_iContext = context;
        m_ServerInterface = callback;

        m_strServerName = strServerName;
        m_strServerAddress = strServerAddress;
        m_strUserName = strUsename;
        m_strPassword = strPassword;
        m_bNeedAdd = needAdd;
        m_iLoginDevice = iLoginFirst;
        m_strLocalAddress = localAddress;
        m_iDeviceType = deviceType;

        // Later code calls equals on the local address, so null is turned into an empty string
        // here, before the first attempt is scheduled.
        if (m_strLocalAddress == null) {
            m_strLocalAddress = "";
        }
        startConnect();
    }

    public void SetServerDelegate(ServerInterface iServer) {
        m_ServerInterface = iServer;
    }

    /**
     * ReleaseTimer runs first so only one timer ever exists. The task first fires after 1000 ms
     * and then every 60000 ms. For example, a failure at 1 s with a mode other than 0 or 2 re-arms
     * the flag, and the next try comes at 61 s.
     */
    public void startConnect() {
        synchronized (mutex) {
            ReleaseTimer();

            m_bConnectState = true;
            m_bExit = false;

            m_TimerTask = new TimerTask() {

                @Override
                public void run() {
                    if (m_bConnectState) {
                        m_bConnectState = false;
                        startHttpConnect();
                    }

                }
            };
            m_Timer = new Timer();
            m_Timer.schedule(m_TimerTask, 1000, 60000);
        }
    }

    /**
     * Unlike ReleaseTimerAndExit, this also closes the client, on a new thread so the caller does
     * not wait for CloseAllResource; m_ServerClient itself is kept.
     */
    public void ReleaseAllResource() {
        m_ExitLock.lock();
        m_bExit = true;
        m_ExitLock.unlock();

        ReleaseTimer();
        if (m_ServerClient != null) {
            Thread thread = new Thread() {

                @Override
                public void run() {
                    super.run();
                    m_ServerClient.CloseAllResource();
                }
            };

            thread.start();
        }

    }

    public void ReleaseTimerAndExit() {
        m_ExitLock.lock();
        m_bExit = true;
        m_ExitLock.unlock();

        ReleaseTimer();
    }

    /**
     * Setting m_bConnectState to true lets the first tick of a later startConnect make an attempt.
     */
    public void ReleaseTimer() {
        synchronized (mutex) {
            if (m_Timer != null) {
                m_Timer.cancel();
                m_Timer = null;
            }

            if (m_TimerTask != null) {
                m_TimerTask.cancel();
                m_TimerTask = null;
            }

            m_bConnectState = true;
        }
    }

    private void startHttpConnect() {
        synchronized (connectmutex) {
            if (m_strLocalAddress.equals("") && !m_strServerAddress.equals("")
                    && m_strServerAddress.indexOf(".") == -1) {
                m_bTraversal = true;
                TraversalServer();
            } else {
                String HTTP_HEADER = "http://";
                String strServerAddress;
                if (m_strLocalAddress.equals("")) {
                    strServerAddress = m_strServerAddress;
                } else {
                    strServerAddress = m_strLocalAddress;
                }

                if (strServerAddress.indexOf(HTTP_HEADER) == -1) {
                    strServerAddress = HTTP_HEADER + strServerAddress;
                }

                HttpEngine iHttpHandle = new HttpEngine();
                boolean bResult = iHttpHandle.Download(strServerAddress, m_strUserName, m_strPassword);
                // If the probe fails while a local address was set, a dot-less server address
                // still gets the traversal path. Any other failure is reported as 101 in modes 0
                // and 2, or just re-armed.
                if (!bResult) {
                    if (!m_strServerAddress.equals("") && m_strServerAddress.indexOf(".") == -1) {
                        m_bTraversal = true;
                        TraversalServer();
                    } else {
                        if (m_iLoginDevice == 0 || m_iLoginDevice == 2) {
                            if (m_ServerInterface != null) {
                                m_ServerInterface.onInformation(m_ServerClient, 101);
                            }
                        } else {
                            m_bConnectState = true;
                        }
                    }
                    return;
                } else {
                    m_bTraversal = false;
                    // The server type and both ports come from the HTTP response.
                    connectServer(iHttpHandle.GetServerType(), iHttpHandle.GetServerCmdPort(),
                            iHttpHandle.GetSeverDataPort());
                }
            }
        }
    }

    public String GetServerAddress() {
        return m_strServerAddress;
    }

    public void ConnectServer() {
        startConnect();
    }

    /**
     * Holding m_ExitLock across the check and the creation means a release that has already set
     * m_bExit blocks any new client. The lock is dropped before the network call.
     */
    void connectServer(int iServerType, int iServerCmdPort, int iServerDataPort) {
        m_ExitLock.lock();
        if (m_bExit) {
            m_ExitLock.unlock();
            return;
        }
        if (m_ServerClient == null) {
            // The client is built only once, from the type code: 4, 5, 6 or 9, 7 and 8 each map to
            // a class, with 6 and 9 sharing ServerDVR3. Any other code leaves it null, which leads
            // to report 102 below.
            if (iServerType == 4) {
                m_ServerClient = new ServerNewCard(m_ServerInterface, this, m_strUserName, m_strPassword,
                        m_iLoginDevice == 0);
            } else if (iServerType == 5) {
                m_ServerClient = new ServerDVRDVS(m_ServerInterface, this, m_strUserName, m_strPassword,
                        m_iLoginDevice == 0);
            } else if (iServerType == 6 || iServerType == 9) {
                m_ServerClient = new ServerDVR3(m_ServerInterface, this, m_strUserName, m_strPassword,
                        m_iLoginDevice == 0);
            } else if (iServerType == 7) {
                m_ServerClient = new ServerIPCamera(m_ServerInterface, this, m_strUserName, m_strPassword,
                        m_iLoginDevice == 0);
            } else if (iServerType == 8) {
                m_ServerClient = new ServerDVR4(m_ServerInterface, this, m_strUserName, m_strPassword,
                        m_iLoginDevice == 0);
            }
        }

        m_ExitLock.unlock();

        m_iServerCmdPort = iServerCmdPort;
        m_iServerDataPort = iServerDataPort;

        String strAddress;
        if (m_strLocalAddress.equals("")) {
            strAddress = m_strServerAddress;
        } else {
            strAddress = m_strLocalAddress;
        }

        // Pushes the type to the client of the Login registered globally for this server address,
        // which may be another instance.
        Login iLogin = GlobalUnit.m_GlobalItem.GetLoginItem(m_strServerAddress);
        if (iLogin != null) {
            if (iLogin.m_ServerClient != null) {
                iLogin.m_ServerClient.setServerType(iServerType);
            }
        }

        // A failed createConnection is reported as 101 in modes 0 and 2; otherwise the flag is
        // re-armed and the half-open connection is closed.
        if (m_ServerClient != null) {
            boolean bResult = m_ServerClient.createConnection(iServerType, strAddress, m_iServerDataPort,
                    m_iServerCmdPort);
            if (!bResult) {
                if (m_iLoginDevice == 0 || m_iLoginDevice == 2) {
                    if (m_ServerInterface != null) {
                        m_ServerInterface.onInformation(m_ServerClient, 101);
                    }
                } else {
                    m_bConnectState = true;
                    m_ServerClient.CloseConnection();
                }
            }
        } else {
            if (m_iLoginDevice == 0 || m_iLoginDevice == 2) {
                if (m_ServerInterface != null) {
                    m_ServerInterface.onInformation(m_ServerClient, 102);
                }
            } else {
                m_bConnectState = true;
            }
        }
    }

    @Override
    public void onSocketInformation(int code, DeviceItem iItem) {
        // Every callback re-arms the gate, whatever the code.
        m_bConnectState = true;
        switch (code) {
        case 0:
            // The client's address must equal the address that was dialled: the local one on a
            // direct connect, the server ID after traversal. Only on a match are the login
            // settings copied into the item.
            String address = m_strServerAddress;
            if (!m_bTraversal) {
                if (!m_strLocalAddress.equals("")) {
                    address = m_strLocalAddress;
                }
            }
            if (iItem.m_ServerClient.GetServerAddress().equals(address)) {
                iItem.m_strServerName = m_strServerName;
                iItem.m_strServerAddress = m_strServerAddress;
                iItem.m_strUserName = m_strUserName;
                iItem.m_strPassword = m_strPassword;

                iItem.m_iServerCmdPort = m_iServerCmdPort;
                iItem.m_iServerDataPort = m_iServerDataPort;

                iItem.m_bLoginState = true;
                iItem.m_strLocalAddress = m_strLocalAddress;
                iItem.m_iDeviceType = m_iDeviceType;
                if (m_iLoginDevice == 0) {
                    iItem.m_bLoginDevice = true;
                    m_iLoginDevice = -1;
                }
                if (m_bNeedAdd) {
                    iItem.m_strServerName = GlobalUnit.m_GlobalItem.GetDistinctServerName(m_strServerName);
                    iItem.m_lOpenPushChannel = GlobalUnit.GetAllOpenPushChannel(iItem.m_iTotalChannelCount);

                    GlobalUnit.m_GlobalItem.AddDeviceItem(iItem);
                } else {
                    // The stored item supplies the push settings; -1 means no channel mask is set,
                    // so the mask of all open channels is computed instead.
                    DeviceItem tcpDeviceItem = GlobalUnit.m_GlobalItem.getDeviceItem(m_strServerAddress);
                    iItem.m_lOpenPushChannel = tcpDeviceItem.m_lOpenPushChannel;
                    iItem.m_bOpenPushState = tcpDeviceItem.m_bOpenPushState;
                    if (iItem.m_lOpenPushChannel == -1) {
                        iItem.m_lOpenPushChannel = GlobalUnit.GetAllOpenPushChannel(iItem.m_iTotalChannelCount);
                    }

                    GlobalUnit.m_GlobalItem.setDeviceItem(this, iItem);
                }

                GlobalUnit.m_GlobalItem.WriteDevice();
                m_bNeedAdd = false;

                // After the match, the client's address is reset to the server address.
                iItem.m_ServerClient.SetServerAddress(m_strServerAddress);
            }

            // A code-0 callback stops the timer even when the address did not match.
            ReleaseTimer();
            break;
        // Codes 1, 3 and 101 are handled the same way: in modes 0 and 2 the timer stops, the
        // client closes and the code is forwarded. Other modes and other codes only get the re-arm
        // above.
        case 1:
            if (m_iLoginDevice == 0 || m_iLoginDevice == 2) {
                ReleaseTimer();
                if (m_ServerClient != null) {
                    m_ServerClient.CloseAllResource();
                }

                if (m_ServerInterface != null) {
                    m_ServerInterface.onInformation(m_ServerClient, code);
                }
            }

            break;
        case 3:
            if (m_iLoginDevice == 0 || m_iLoginDevice == 2) {
                ReleaseTimer();
                if (m_ServerClient != null) {
                    m_ServerClient.CloseAllResource();
                }

                if (m_ServerInterface != null) {
                    m_ServerInterface.onInformation(m_ServerClient, code);
                }
            }

            break;
        case 101:
            if (m_iLoginDevice == 0 || m_iLoginDevice == 2) {
                ReleaseTimer();
                if (m_ServerClient != null) {
                    m_ServerClient.CloseAllResource();
                }

                if (m_ServerInterface != null) {
                    m_ServerInterface.onInformation(m_ServerClient, code);
                }
            }

            break;
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED; it returns false when the manager or
     * the array is null.
     */
    public boolean IsNetStateOK(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (int index = 0; index < allNetworkInfo.length; index++) {
                    if (allNetworkInfo[index].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public void OnReceive(byte[] databuf, int itype) {

        // Only type-64 packets are handled here; a packet that fails to deserialize is dropped.
        if (itype != 64)
            return;

        // The default is type 6, which becomes 8 when any reserve word is non-zero. For example,
        // reserve words {0, 0, 3} select ServerDVR4.
        int iServerType = 6;

        NET_DEVICE_TYPE_INFO _ServerInfo = null;
        try {
            _ServerInfo = NET_DEVICE_TYPE_INFO.deserialize(databuf, 0);

        } catch (IOException e) {
            return;
        }

        boolean is_new_flag = false;
        for (int ii = 0; ii < _ServerInfo.ulReserve.length; ii++) {
            if (_ServerInfo.ulReserve[ii] != 0) {
                is_new_flag = true;
                break;
            }
        }

        if (is_new_flag) {
            iServerType = 8;
        }

        if (m_ServerClient == null) {
            if (iServerType == 6) {
                m_ServerClient = new ServerDVR3(m_ServerInterface, this, m_strUserName, m_strPassword,
                        m_iLoginDevice == 0);
            } else if (iServerType == 8) {
                m_ServerClient = new ServerDVR4(m_ServerInterface, this, m_strUserName, m_strPassword,
                        m_iLoginDevice == 0);
            }
        }

        // Data reaches the client only while socket is set; exceptions it throws are printed and
        // swallowed.
        if (socket != null) {
            try {
                if (m_ServerClient != null) {
                    m_ServerClient.onReceive(socket, databuf, itype);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Like ReleaseAllResource, but CloseConnection runs on the caller's thread.
     */
    public void ReleaseConnect() {
        m_ExitLock.lock();
        m_bExit = true;
        m_ExitLock.unlock();

        ReleaseTimer();

        if (m_ServerClient != null) {
            m_ServerClient.CloseConnection();
        }
    }

    public void TraversalServer() {
        // The upper-cased ID is stored back into the field, so later matching and lookups use that
        // form.
        m_strServerAddress = m_strServerAddress.toUpperCase();

        NatTraveral iNatT = new NatTraveral();
        String strTraversalServerAddress = null;
        String address;
        int sPort = 80;

        // Splits the global traversal address at the first colon, with port 80 as the default. For
        // example, "relay:8000" gives host "relay" and port 8000. A non-numeric port throws
        // NumberFormatException.
        int index = GlobalUnit.m_strTraversalAddress.indexOf(":");
        if (index != -1) {
            address = GlobalUnit.m_strTraversalAddress.substring(0, index);
            sPort = Integer.parseInt(GlobalUnit.m_strTraversalAddress.substring(index + ":".length()));
        } else {
            address = GlobalUnit.m_strTraversalAddress;
        }
        
        byte[] tempbyte = new byte[66];
        // GetVersionType fills tempbyte. A result of 0 means the global traversal address is used
        // with device type 3. Otherwise the address and port are decoded from the buffer, and a
        // decode failure leaves the address null.
        m_iDeviceType = iNatT.GetVersionType(m_strServerAddress, address, sPort, tempbyte);
        if (m_iDeviceType == 0) {
            strTraversalServerAddress = GlobalUnit.m_strTraversalAddress;
            m_iDeviceType = 3;
        } else {
            try {
                Nat_Server_Info iNatInfo = Nat_Server_Info.deserialize(tempbyte, 0);
                strTraversalServerAddress = new String(iNatInfo.szAddr, "UTF-8").trim() + ":" + iNatInfo.sPort;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        iNatT.Destroy();

        // Device type 3 gives ServerDVR3 with server type 6, and 4 gives ServerDVR4 with server
        // type 8. Any other value leaves a missing client null, which is then reported as 101 or
        // re-armed.
        if (m_ServerClient == null) {
            switch (m_iDeviceType) {
            case 3:
                m_ServerClient = new ServerDVR3(m_ServerInterface, this, m_strUserName, m_strPassword,
                        m_iLoginDevice == 0);
                iServerType = 6;
                break;
            case 4:
                m_ServerClient = new ServerDVR4(m_ServerInterface, this, m_strUserName, m_strPassword,
                        m_iLoginDevice == 0);
                iServerType = 8;
            }
        }

        if (m_ServerClient == null) {
            if (m_iLoginDevice == 0 || m_iLoginDevice == 2) {
                if (m_ServerInterface != null) {
                    m_ServerInterface.onInformation(m_ServerClient, 101);
                }
            } else {
                m_bConnectState = true;
            }
        } else {
            // This overload takes the server ID together with the traversal server address.
            boolean bResult = m_ServerClient.createConnection(iServerType, m_strServerAddress,
                    strTraversalServerAddress, 0);
            if (!bResult) {
                if (m_iLoginDevice == 0 || m_iLoginDevice == 2) {
                    if (m_ServerInterface != null) {
                        m_ServerInterface.onInformation(m_ServerClient, 101);
                    }
                } else {
                    m_bConnectState = true;
                }
            }
        }
    }

}
