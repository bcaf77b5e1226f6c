/*
 * Receives a code about a ServerBase client; ServerBase keeps one as m_ServerInterface.
 */
package com.beldevo.network;

public interface ServerInterface {
    void onInformation(ServerBase client, int code);
}
