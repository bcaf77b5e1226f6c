/*
 * Passes every constructor argument to ServerBase and adds no behavior; only the class differs.
 */
package com.beldevo.network;

public class ServerDVRDVS extends ServerBase {
    public ServerDVRDVS(ServerInterface iServer, SocketInterface iSocket, String strUserName, String strPassword,
            boolean bLoginDevice) {
        super(iServer, iSocket, strUserName, strPassword, bLoginDevice);
    }
}
