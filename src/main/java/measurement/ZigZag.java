/*
 * Decodes zigzag-encoded 32- and 64-bit integers back to signed values.
 */
package measurement;

public class ZigZag {

    public static final int NONE = 0;

    ZigZag(byte[] bytes) {
    }

    public static int decodeZigZag32(int i) {
        // Example: 3 gives -1 ^ 1 = -2, and 4 gives 0 ^ 2 = 2.
        return (-(i & 1)) ^ (i >>> 1);
    }

    public static long decodeZigZag64(long j) {
        return (-(j & 1)) ^ (j >>> 1);
    }
}
