package transfer;

import java.nio.ByteBuffer;

/**
 * Helpers for the packet header: byte 0 holds the type and bytes 1 to 8 a big-endian long, the
 * ByteBuffer default.
 */
public class ByteUtils {
    public static long readLong(byte[] srcBuf) {
        byte[] tmpBuf = new byte[8];

        for (int i = 0; i < 8; i++) {
            // Skips byte 0, so the source needs at least 9 bytes.
            tmpBuf[i] = srcBuf[i + 1];
        }
        long cl = ByteBuffer.wrap(tmpBuf).getLong();
        return cl;
    }

    public static byte getFirstByte(byte[] srcBuf) {
        byte b = srcBuf[0];

        return b;
    }

    public static void writeLong(long value, byte dstBuf[]) {
        byte[] tmpBuf = ByteBuffer.allocate(8).putLong(value).array();

        for (int i = 0; i < 8; i++) {
            // Writes at offset 1 to leave byte 0 for writeType; the destination needs at least 9
            // bytes.
            dstBuf[i + 1] = tmpBuf[i];
        }
    }

    public static void writeType(byte type, byte[] buf) {
        buf[0] = type;
    }
}
