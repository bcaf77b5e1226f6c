// Stand-in for IBM's old MQTT client (served by no registry): the members this project calls.
package com.ibm.mqtt;

public class MqttException extends Exception {
    public MqttException(Throwable cause) {
        super(cause);
    }
}
