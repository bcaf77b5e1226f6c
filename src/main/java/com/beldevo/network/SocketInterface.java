/*
 * Receives ServerBase's login codes; the item is non-null only for code 0.
 */
package com.beldevo.network;

public interface SocketInterface {
    void onSocketInformation(int code, DeviceItem iItem);
}
