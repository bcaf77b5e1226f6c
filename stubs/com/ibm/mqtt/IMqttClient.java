// Stand-in for IBM's old MQTT client (served by no registry): the members this project calls.
package com.ibm.mqtt;

public interface IMqttClient {
    void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException;

    void registerSimpleHandler(MqttSimpleCallback callback);

    void subscribe(String[] topics, int[] qos) throws MqttException;

    boolean isConnected();

    void disconnect() throws MqttPersistenceException;
}
