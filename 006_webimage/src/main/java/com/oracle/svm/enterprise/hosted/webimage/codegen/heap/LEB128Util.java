package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Read and write signed/unsigned LEB128 values from given data sources.
 */
public class LEB128Util {

    private static boolean isBitSet(byte b, int bit) {
        int mask = 1 << bit;
        return (b & mask) == mask;
    }

    /**
     * Writes a signed LEB128 value, 7 bits per byte with the high bit meaning "more follows". For
     * example, -1 encodes as the single byte 0x7f and 64 as 0xc0 0x00.
     */
    public static void putI32(Consumer<Byte> c, int i) {
        int val = i;
        boolean more = true;
        while (more) {
            byte b = (byte) (val & 0x7f);
            // An arithmetic shift keeps the sign, so negative values converge to -1 rather than 0.
            val = val >> 7;

            boolean signBitSet = isBitSet(b, 6);

            // Stop once the remaining bits are only the sign extension of the last byte
            if (val == 0 && !signBitSet || val == -1 && signBitSet) {
                more = false;
            } else {
                b |= 0b10000000;
            }

            c.accept(b);
        }
    }

    /**
     * Note that this method expects at least one element in the stream.
     */
    public static int getI32(Supplier<Byte> s) {
        int result = 0;
        int shift = 0;
        int size = 32;
        byte b;
        boolean msbit;
        do {
            b = s.get();
            msbit = isBitSet(b, 7);

            result |= (b & 0x7f) << shift;
            shift += 7;
        } while (msbit);

        boolean signBitSet = isBitSet(b, 6);

        // sign bit of byte is second high order bit (0x40)
        if ((shift < size) && signBitSet) {
            // sign extend
            result |= (~0 << shift);
        }

        return result;
    }

    /**
     * Writes an unsigned value; zero still emits one byte, and 300 gives 0xac 0x02.
     */
    public static void putU32(Consumer<Byte> c, int i) {
        int val = i;
        do {
            byte b = (byte) (val & 0x7f);
            // A logical shift treats negative ints as large unsigned values, which take five
            // bytes.
            val >>>= 7;
            if (val != 0) {
                b |= 0b1000_0000;
            }
            c.accept(b);
        } while (val != 0);
    }

    public static int getU32(Supplier<Byte> s) {
        int result = 0;
        int shift = 0;
        while (true) {
            byte b = s.get();
            boolean msbit = isBitSet(b, 7);
            result |= (b & 0x7f) << shift;
            if (!msbit) {
                break;
            }

            shift += 7;
        }
        return result;
    }
}
