/*
 * Passes everything to ServerBase; LoginTest expects this class for a device reporting server type
 * 6.
 */
package com.beldevo.network;

public class ServerDVR3 extends ServerBase {
    public ServerDVR3(ServerInterface iServer, SocketInterface iSocket, String strUserName, String strPassword,
            boolean bLoginDevice) {
        super(iServer, iSocket, strUserName, strPassword, bLoginDevice);
    }
}
