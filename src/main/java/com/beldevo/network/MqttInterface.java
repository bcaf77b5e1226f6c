/*
 * Callbacks from the push connection: its connected state and each decoded message.
 */
package com.beldevo.network;

public interface MqttInterface {
    void ConnectState(boolean bConnected);

    void PublishArrived(PUSH_RECEIVE_MESSAGE_INFO iMessageInfo);
}
