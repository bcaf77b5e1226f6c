// Stand-in for IBM's old MQTT client (served by no registry): the members this project calls,
// handing on to Eclipse Paho.
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Wraps an Eclipse Paho client that is built on the first connect and reused on later connects.
 * Paho exceptions are rethrown as the IBM exception types, and Paho's callbacks are passed to the
 * handler given to registerSimpleHandler.
 */
public class MqttClient implements IMqttClient, MqttCallback {
    private String                                   m_strServerURI = null;
    private org.eclipse.paho.client.mqttv3.MqttClient m_iClient     = null;
    private MqttSimpleCallback                       m_iCallback    = null;

    private MqttClient(String strServerURI) {
        m_strServerURI = strServerURI;
    }

    // connection string "tcp://host@port"; persistence is not kept
    public static IMqttClient createMqttClient(String strConnSpec, Object persistence) {
        return new MqttClient(strConnSpec.replace('@', ':'));
    }

    @Override
    public void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException {
        try {
            if (m_iClient == null) {
                m_iClient = new org.eclipse.paho.client.mqttv3.MqttClient(m_strServerURI, clientId,
                        new MemoryPersistence());
                m_iClient.setCallback(this);
            }
            MqttConnectOptions iOptions = new MqttConnectOptions();
            iOptions.setCleanSession(cleanStart);
            iOptions.setKeepAliveInterval(keepAlive);
            m_iClient.connect(iOptions);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    @Override
    public void registerSimpleHandler(MqttSimpleCallback callback) {
        m_iCallback = callback;
    }

    @Override
    public void subscribe(String[] topics, int[] qos) throws MqttException {
        try {
            m_iClient.subscribe(topics, qos);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    @Override
    public boolean isConnected() {
        return m_iClient != null && m_iClient.isConnected();
    }

    @Override
    public void disconnect() throws MqttPersistenceException {
        try {
            m_iClient.disconnect();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttPersistenceException(e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        try {
            m_iCallback.connectionLost();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        m_iCallback.publishArrived(topic, message.getPayload(), message.getQos(), message.isRetained());
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
