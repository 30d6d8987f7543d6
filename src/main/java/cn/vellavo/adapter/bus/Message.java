package cn.vellavo.adapter.bus;

import java.nio.ByteBuffer;

/**
 * A message header plus a raw byte buffer field.
 */
public class Message extends MessageHeader
{
    public byte[] Msg_buf;
    /**
     * Reads len bytes from the buffer's current position, advancing it, and decodes them with the
     * platform default charset.
     */
    public static String getString(ByteBuffer buffer, int len) {
        byte[] temp = new byte[len];
        buffer.get(temp, 0, len);
        return new String(temp);
    }
}
