/*
 * Passes every constructor argument to ServerBase and adds no behavior; only the class differs.
 */
package com.beldevo.network;

public class ServerIPCamera extends ServerBase {
    public ServerIPCamera(ServerInterface iServer, SocketInterface iSocket, String strUserName, String strPassword,
            boolean bLoginDevice) {
        super(iServer, iSocket, strUserName, strPassword, bLoginDevice);
    }
}
