/*
 * Decodes a push body of length bytes at offset. A body shorter than 36 bytes throws
 * BufferUnderflowException, and m_strServerName is left null for the caller to fill.
 */
package com.beldevo.network;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// The push message body, little-endian: message type, the device's MAC (32 bytes), the text (up to 256 bytes).
public class PUSH_RECEIVE_MESSAGE_INFO {
    public int    msgType         = 0;
    public byte[] mac             = new byte[32];
    public byte[] advertMsg       = new byte[256];
    public String m_strServerName = null;

    public static PUSH_RECEIVE_MESSAGE_INFO deserialize(byte[] databuf, int offset, int length) {
        PUSH_RECEIVE_MESSAGE_INFO iInfo = new PUSH_RECEIVE_MESSAGE_INFO();
        ByteBuffer iBuffer = ByteBuffer.wrap(databuf, offset, length).order(ByteOrder.LITTLE_ENDIAN);
        iInfo.msgType = iBuffer.getInt();
        iBuffer.get(iInfo.mac);
        // Takes whatever follows the 36-byte prefix, capped at 256 bytes, and the rest stays zero:
        // a 55-byte body gives 19 text bytes and 237 zeros.
        iBuffer.get(iInfo.advertMsg, 0, Math.min(iBuffer.remaining(), iInfo.advertMsg.length));
        return iInfo;
    }
}
