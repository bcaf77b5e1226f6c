// Stand-in for IBM's old MQTT client (served by no registry): the members this project calls.
package com.ibm.mqtt;

public class MqttPersistenceException extends MqttException {
    public MqttPersistenceException(Throwable cause) {
        super(cause);
    }
}
