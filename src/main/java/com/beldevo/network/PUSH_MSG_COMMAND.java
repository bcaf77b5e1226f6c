/*
 * Reads the fixed 12-byte frame header at an offset: 4 flag bytes, then two little-endian ints.
 * With fewer than 12 bytes from offset, wrap throws IndexOutOfBoundsException. The flag is not
 * checked here.
 */
package com.beldevo.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// The push frame header, little-endian: "1111", body length, message type (0 alarm, 1 advert).
public class PUSH_MSG_COMMAND {
    public byte[] HeaderFlag = new byte[4];
    public int    msgLen     = 0;
    public int    msgType    = 0;

    public static int GetStructSize() {
        return 12;
    }

    public static PUSH_MSG_COMMAND deserialize(byte[] databuf, int offset) throws IOException {
        PUSH_MSG_COMMAND iCommand = new PUSH_MSG_COMMAND();
        ByteBuffer iBuffer = ByteBuffer.wrap(databuf, offset, GetStructSize()).order(ByteOrder.LITTLE_ENDIAN);
        iBuffer.get(iCommand.HeaderFlag);
        iCommand.msgLen = iBuffer.getInt();
        iCommand.msgType = iBuffer.getInt();
        return iCommand;
    }
}
