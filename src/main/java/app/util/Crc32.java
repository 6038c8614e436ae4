/*
 * Computes the standard CRC-32, with reflected polynomial 0xEDB88320, initial value all ones and
 * final inversion, as PNG chunks use.
 */
package app.util;

final class Crc32 {

    private static int[] crcTable;

    static int checksum(byte[] data, int length) {
        // The 256-entry table is built on the first call and reused after that.
        if (crcTable == null) {
            crcTable = new int[256];
            int c;
            for (int n = 0; n < 256; n++) {
                c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 0x1) == 1) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        int crc = -1;
        // Only the first length bytes are hashed, so length must not exceed data.length.
        for (int k = 0; k < length; k++) {
            crc = crcTable[(crc ^ data[k]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc;
    }
}
