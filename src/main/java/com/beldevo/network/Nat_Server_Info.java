package com.beldevo.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// 66 bytes, little-endian: the address (64 bytes, zero-filled) and the port to log in through.
public class Nat_Server_Info {
    public byte[] szAddr = new byte[64];
    public int    sPort  = 0;

    public static Nat_Server_Info deserialize(byte[] databuf, int offset) throws IOException {
        Nat_Server_Info iInfo = new Nat_Server_Info();
        ByteBuffer iBuffer = ByteBuffer.wrap(databuf, offset, 66).order(ByteOrder.LITTLE_ENDIAN);
        iBuffer.get(iInfo.szAddr);
        iInfo.sPort = iBuffer.getShort() & 0xFFFF;
        return iInfo;
    }
}
