package com.beldevo.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// The device-type packet (type 64), little-endian: reserve words, any of them set on a DVR4.
public class NET_DEVICE_TYPE_INFO {
    public int[] ulReserve = new int[4];

    public static NET_DEVICE_TYPE_INFO deserialize(byte[] databuf, int offset) throws IOException {
        NET_DEVICE_TYPE_INFO iInfo = new NET_DEVICE_TYPE_INFO();
        ByteBuffer.wrap(databuf, offset, databuf.length - offset).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
                .get(iInfo.ulReserve);
        return iInfo;
    }
}
