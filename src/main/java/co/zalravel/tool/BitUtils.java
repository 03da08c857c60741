package co.zalravel.tool;

/**
 * Single-bit helpers for the int flag fields (bit 0 of an address flag marks a blocked contact).
 * Bit positions count from 0, the least significant bit.
 */
public class BitUtils {

    public static boolean isBitSet(int bit, int value) {
        return (value & (1 << bit)) != 0;
    }

    public static int setBit(int bit, int value) {
        return value | (1 << bit);
    }

    public static int clearBit(int bit, int value) {
        return value & ~(1 << bit);
    }
}
