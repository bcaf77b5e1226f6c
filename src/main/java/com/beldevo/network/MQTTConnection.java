/*
 * Receives push messages over MQTT and passes them on as device notifications. ConnectServer
 * connects, subscribes to one topic and starts a parser thread. publishArrived, called by the
 * client library, appends raw payloads to a fixed buffer, and the parser thread cuts them into
 * header-plus-body messages. The two volatile indexes are the only state shared between the two
 * threads. Each decoded message is matched to a device by MAC and handed to MqttInterface, and
 * DisConnectServer stops the parser loop.
 */
package com.beldevo.network;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;

import java.io.IOException;

class MQTTConnection implements MqttSimpleCallback {
    /**
     * Capacity of the receive buffer and the bound used to reject bad message lengths.
     */
    private static final int    MAX_VALUE              = 256000;
    private static final int    MQTT_BROKER_PORT_NUM   = 1883;
    private static final String MQTT_CLIENT_ID         = "ProvisionCam";

    private static final String MQTT_HOST              = System.getProperty("mqtt.host", "192.168.8.251");
    private static final short  MQTT_KEEP_ALIVE        = 60 * 15;                    // 900秒
    /**
     * One QoS entry, matching the single topic passed to subscribe.
     */
    private static final int[]  MQTT_QUALITIES_OF_SERVICE = { 0 };
    /**
     * Size of the command header; the parser waits until at least this many unread bytes are
     * buffered.
     */
    public static final int     MESSAGE_COMMAND_SIZE   = PUSH_MSG_COMMAND
                                                               .GetStructSize();
    private String              m_strMqttConnSpe       = null;
    private String              m_strClientID          = null;
    private IMqttClient         m_iMqttClient          = null;
    private MqttInterface       m_iMqttInterface       = null;
    public String               m_strSingleID          = null;
    private volatile boolean    m_bPushRunnable        = false;
    /**
     * Bytes from m_iDataReadIndex up to m_iDataWriteIndex are unread. publishArrived moves the
     * write index, and the parser moves the read index, except during compaction, which resets
     * both.
     */
    private byte[]              m_DataBuffer           = new byte[MAX_VALUE];
    private volatile int        m_iDataReadIndex       = 0;
    private volatile int        m_iDataWriteIndex      = 0;

    public MQTTConnection(MqttInterface iMqttInterface) {
        m_iMqttInterface = iMqttInterface;
        // The connection spec joins scheme, host and port, with "@" before the port.
        m_strMqttConnSpe = "tcp://" + MQTT_HOST + "@" + MQTT_BROKER_PORT_NUM;
        m_strClientID = PushMessageService.m_strSingleID + 15;
    }

    /**
     * The client is created only once and reused on later calls. The handler is registered and the
     * topic subscribed only after connect succeeds, and each successful call starts a new parser
     * thread. A failure is reported as ConnectState(false).
     */
    public void ConnectServer() {

        try {
            if (m_iMqttClient == null) {
                m_iMqttClient = MqttClient.createMqttClient(m_strMqttConnSpe,
                        null);
            }

            if (m_iMqttClient != null) {
                m_iMqttClient.connect(m_strClientID, false, MQTT_KEEP_ALIVE);
                System.out.println(MQTT_CLIENT_ID
                        + "----mqtt connect succ");
                m_iMqttClient.registerSimpleHandler(this);

                subscribeToTopic(MQTT_CLIENT_ID);
                new Thread(m_iPushMessageRunnable).start();
                if (m_iMqttInterface != null) {
                    m_iMqttInterface.ConnectState(true);
                }
            }

        } catch (MqttException e) {
            System.out.println(MQTT_CLIENT_ID
                    + "----mqtt connect failed," + e.toString());
            if (m_iMqttInterface != null) {
                m_iMqttInterface.ConnectState(false);
            }
            e.printStackTrace();
        }
    }

    private void subscribeToTopic(String topicName) throws MqttException {

        // If the client is absent or not connected, nothing is subscribed and no error is raised.
        if ((m_iMqttClient != null) && (m_iMqttClient.isConnected())) {
            String[] topics = { topicName };
            m_iMqttClient.subscribe(topics, MQTT_QUALITIES_OF_SERVICE);
        }

    }

    /**
     * Clearing the flag ends the parser loop at its next check. The client object is kept so
     * ConnectServer can reconnect with it.
     */
    public void DisConnectServer() {
        m_bPushRunnable = false;
        try {
            if (m_iMqttClient != null)
                m_iMqttClient.disconnect();
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stops and reports the loss; reconnecting is left to the caller.
     */
    @Override
    public void connectionLost() throws Exception {
        DisConnectServer();
        if (m_iMqttInterface != null) {
            m_iMqttInterface.ConnectState(false);
        }
    }

    /**
     * The length copied is the array's own length; iBufferLength is ignored. The write index plus
     * the payload is compared with `>=`, so an exact fit also compacts. For example, write 255000,
     * read 254000 and payload 2000 gives 257000, so the 1000 unread bytes move to 0, the payload
     * goes to 1000, write becomes 3000 and read becomes 0.
     */
    @Override
    public void publishArrived(String topic, byte[] iBufferSource,
            int iBufferLength, boolean retained) throws Exception {
        // 实际接收到的数据长度
        int iCurrentValueLen = iBufferSource.length;
        // 缓存将满时，把未读数据移到 0 位置，防止 m_iDataWriteIndex 越界
        if (m_iDataWriteIndex + iCurrentValueLen >= MAX_VALUE) {
            System.out
                    .println("数据量已满，删除已用过的数据 m_iDataWriteIndex = "
                            + m_iDataWriteIndex + ",m_iDataReadIndex = "
                            + m_iDataReadIndex + ",iBufferLength = "
                            + iCurrentValueLen);

            // 还未读取的数据
            int iUnreadLen = m_iDataWriteIndex - m_iDataReadIndex;
            // A payload that still does not fit after compaction is dropped. For example, with
            // 255000 unread bytes, a 2000-byte payload exceeds the 1000 free bytes.
            if (iCurrentValueLen > MAX_VALUE - iUnreadLen) {
                return;
            }
            byte[] iBuffer = new byte[iUnreadLen];
            System.arraycopy(m_DataBuffer, m_iDataReadIndex, iBuffer, 0,
                    iUnreadLen);
            // 将不够解析的buffer从头开始存
            System.arraycopy(iBuffer, 0, m_DataBuffer, 0, iUnreadLen);
            // 将当前最新的buffer放到读取的数据后面去
            System.arraycopy(iBufferSource, 0, m_DataBuffer, iUnreadLen,
                    iCurrentValueLen);

            // 更新写指针
            m_iDataWriteIndex = iUnreadLen + iCurrentValueLen;
            // 更新数据索引位置
            m_iDataReadIndex = 0;
        } else {
            // Normal case: the payload is appended at the write index.
            System.arraycopy(iBufferSource, 0, m_DataBuffer, m_iDataWriteIndex,
                    iCurrentValueLen);
            m_iDataWriteIndex += iCurrentValueLen;
        }

    }

    private Runnable m_iPushMessageRunnable = new Runnable() {

                                                @Override
                                                public void run() {

                                                    m_bPushRunnable = true;

                                                    // The indexes are read once per pass, so a payload
                                                    // arriving mid-pass is seen on the next one.
                                                    while (m_bPushRunnable) {

                                                        // 本地缓存中总共接收到的数据量
                                                        int iWriteIndex = m_iDataWriteIndex;
                                                        int iReadIndex = m_iDataReadIndex;

                                                        // 目标还未读出来的数据
                                                        int iUnhandledLen = iWriteIndex
                                                                - iReadIndex;

                                                        // 如果未处理的数据量大于一个命令头的长度，就解析
                                                        if (iUnhandledLen < MESSAGE_COMMAND_SIZE) {
                                                            // Fewer bytes than a header: sleep 1 ms and poll
                                                            // again.
                                                            try {
                                                                Thread.sleep(1);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }

                                                            continue;
                                                        }

                                                        PUSH_MSG_COMMAND iMsgCommand = null;
                                                        try {
                                                            iMsgCommand = PUSH_MSG_COMMAND
                                                                    .deserialize(
                                                                            m_DataBuffer,
                                                                            iReadIndex);
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // A header that fails to deserialize leaves this
                                                        // null and ends the loop for good through the break
                                                        // below.
                                                        if (iMsgCommand != null) {
                                                            // 判断数据头是否正确
                                                            if (iMsgCommand.HeaderFlag[0] == '1'
                                                                    && iMsgCommand.HeaderFlag[1] == '1'
                                                                    && iMsgCommand.HeaderFlag[2] == '1'
                                                                    && iMsgCommand.HeaderFlag[3] == '1') {
                                                                // C++返回的消息体大小（iMsgCommand.msgLen）
                                                                // 小于已经接收到的消息体大小（iUnhandledLen）
                                                                // 说明本地缓存中已经收到了完整的数据包，将数据包分离出来
                                                                if (iMsgCommand.msgLen < 0
                                                                        || iMsgCommand.msgLen > MAX_VALUE - MESSAGE_COMMAND_SIZE) {
                                                                    // 丢弃长度无效的命令
                                                                    m_iDataReadIndex = m_iDataWriteIndex;
                                                                } else if (iUnhandledLen >= iMsgCommand.msgLen + MESSAGE_COMMAND_SIZE) {
                                                                    // 解析消息内容
                                                                    PUSH_RECEIVE_MESSAGE_INFO iMessageInfo = null;
                                                                    // Type 1 copies at most advertMsg.length bytes of
                                                                    // the body and marks the message as type 3. Type 0
                                                                    // decodes the body. Any other type leaves the info
                                                                    // null, so reading the MAC throws, the exception is
                                                                    // caught and printed, and the message is skipped. In
                                                                    // every case the read index then moves past the
                                                                    // header and the body. For example, msgLen 120
                                                                    // advances it by 120 plus the header size.
                                                                    try {
                                                                        if (iMsgCommand.msgType == 1) {
                                                                            iMessageInfo = new PUSH_RECEIVE_MESSAGE_INFO();
                                                                            iMessageInfo.msgType = 3;
                                                                            System.arraycopy(
                                                                                    m_DataBuffer,
                                                                                    m_iDataReadIndex
                                                                                            + MESSAGE_COMMAND_SIZE,
                                                                                    iMessageInfo.advertMsg,
                                                                                    0,
                                                                                    Math.min(iMsgCommand.msgLen,
                                                                                            iMessageInfo.advertMsg.length));
                                                                        } else if (iMsgCommand.msgType == 0) {
                                                                            iMessageInfo = PUSH_RECEIVE_MESSAGE_INFO
                                                                                    .deserialize(
                                                                                            m_DataBuffer,
                                                                                            iReadIndex
                                                                                                    + MESSAGE_COMMAND_SIZE,
                                                                                            iMsgCommand.msgLen);
                                                                        }

                                                                        if (m_iMqttInterface != null) {
                                                                            String strMAC = new String(
                                                                                    iMessageInfo.mac,
                                                                                    "UTF-8")
                                                                                    .toUpperCase()
                                                                                    .trim();
                                                                            // Only messages whose MAC matches a known device are
                                                                            // forwarded, tagged with that device's server name.
                                                                            DeviceItem iDeviceItem = GlobalUnit.m_GlobalItem
                                                                                    .getDeviceItemFromMac(GlobalUnit
                                                                                            .GetMacFormat(strMAC));

                                                                            if (iDeviceItem != null) {
                                                                                iMessageInfo.m_strServerName = iDeviceItem.m_strServerName;
                                                                                m_iMqttInterface
                                                                                        .PublishArrived(iMessageInfo);
                                                                            }

                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    // 更新数据索引位置
                                                                    m_iDataReadIndex += (iMsgCommand.msgLen + MESSAGE_COMMAND_SIZE);
                                                                } else {
                                                                    // The body has not fully arrived yet: wait 1 ms and
                                                                    // re-check from the same read index.
                                                                    try {
                                                                        Thread.sleep(1);
                                                                    } catch (InterruptedException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                }
                                                            } else {
                                                                // 丢弃这样的命令
                                                                System.out
                                                                        .println("-------数据头错误----------- m_iDataReadIndex = "
                                                                                + m_iDataReadIndex
                                                                                + ",,"
                                                                                + iMsgCommand.HeaderFlag[0]
                                                                                + ","
                                                                                + iMsgCommand.HeaderFlag[1]
                                                                                + ","
                                                                                + iMsgCommand.HeaderFlag[2]
                                                                                + ","
                                                                                + iMsgCommand.HeaderFlag[3]);

                                                                // There is no resync on a bad flag, so every unread
                                                                // byte is discarded and parsing restarts with the
                                                                // next payload.
                                                                m_iDataReadIndex = m_iDataWriteIndex;
                                                            }

                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                }
                                            };
}
