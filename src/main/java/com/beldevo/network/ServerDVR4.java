/*
 * Passes everything to ServerBase; LoginTest expects it for server type 8 and for a non-zero
 * device-type reserve word.
 */
package com.beldevo.network;

public class ServerDVR4 extends ServerBase {
    public ServerDVR4(ServerInterface iServer, SocketInterface iSocket, String strUserName, String strPassword,
            boolean bLoginDevice) {
        super(iServer, iSocket, strUserName, strPassword, bLoginDevice);
    }
}
