package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteOrder;

/**
 * Long doubles, which no Java type holds: the x87 80-bit extended format (a 64-bit significand
 * with an explicit integer bit, then 15 exponent bits and the sign, 10 bytes) and the IEEE 128-bit
 * format (112 fraction bits with a hidden integer bit, 15 exponent bits and the sign, 16 bytes).
 * Both are little-endian in native memory and use the exponent bias 16383. A number goes to native
 * wrapped in a {@code *Number}, which writes itself into the native buffer; a long double from
 * native comes back as a {@code *Buffer} around its bytes, which reads as an interop number.
 */
final class LongDoubleUtil {

    /**
     * The stored exponent field minus BIAS is the unbiased exponent: 1.0 is stored with 16383,
     * zero with 0.
     */
    private static final int BIAS = 16383;
    /**
     * All 15 exponent bits set means infinity or NaN; also the mask for the exponent field.
     */
    private static final int MAX_EXPONENT = 0x7FFF;

    private LongDoubleUtil() {
    }

    /**
     * A decoded long double: sign, exponent and significand, with value significand * 2^exponent
     * unless it is infinite or NaN.
     */
    private record Decoded(boolean negative, BigInteger significand, int exponent, boolean infinite, boolean nan) {

        static Decoded finite(boolean negative, BigInteger significand, int exponent) {
            return new Decoded(negative, significand, exponent, false, false);
        }

        /** The exact value, or null for infinities and NaN. */
        BigDecimal exact() {
            // Worked: significand 3 with exponent -2 gives 3 * 25 at scale 2, that is 0.75; with
            // exponent 2 it gives 12.
            if (infinite || nan) {
                return null;
            }
            // significand / 2^k is significand * 5^k / 10^k.
            BigDecimal magnitude = exponent >= 0 ? new BigDecimal(significand.shiftLeft(exponent)) : new BigDecimal(significand.multiply(BigInteger.valueOf(5).pow(-exponent)), -exponent);
            return negative ? magnitude.negate() : magnitude;
        }

        double toDouble() {
            if (nan) {
                return Double.NaN;
            } else if (infinite) {
                return negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            } else if (significand.signum() == 0) {
                return negative ? -0.0 : 0.0;
            }
            // Rounds to the nearest double; values past the double range become infinity and tiny
            // ones zero.
            return exact().doubleValue();
        }

        /** The value as an integer, or null if it has a fraction or is not finite. */
        BigInteger toInteger() {
            BigDecimal value = exact();
            if (value == null) {
                return null;
            }
            try {
                return value.toBigIntegerExact();
            } catch (ArithmeticException e) {
                return null;
            }
        }

        boolean fitsIn(long min, long max) {
            BigInteger value = toInteger();
            return value != null && value.compareTo(BigInteger.valueOf(min)) >= 0 && value.compareTo(BigInteger.valueOf(max)) <= 0;
        }

        boolean fitsInFloat() {
            if (nan || infinite) {
                // Float has NaN and infinities too, so they fit.
                return true;
            }
            // A fit means the float holds the value exactly: 0.5 fits, the long double nearest 0.1
            // does not, and nothing past the float range does.
            float f = (float) toDouble();
            return !Float.isInfinite(f) && new BigDecimal(f).compareTo(exact()) == 0;
        }

        @Override
        public String toString() {
            BigDecimal value = exact();
            // stripTrailingZeros can give exponent notation: 1000 prints as 1E+3.
            return value == null ? Double.toString(toDouble()) : value.stripTrailingZeros().toString();
        }
    }

    /** The sign, unbiased exponent and 64-bit significand of a long, as a long double holds it. */
    private static long[] fromLong(long value) {
        // For Long.MIN_VALUE the negation overflows to itself, which read unsigned is 2^63; the
        // shift is 0, giving exponent 63 and significand 2^63 as required.
        long magnitude = value < 0 ? -value : value;
        if (magnitude == 0) {
            // Zero takes exponent -BIAS so its stored field is 0; a long has no negative zero, so
            // the sign is always 0 here.
            return new long[]{value < 0 ? 1 : 0, -BIAS, 0};
        }
        int shift = Long.numberOfLeadingZeros(magnitude);
        // Parts are sign, unbiased exponent, and significand with the integer bit at bit 63: 5
        // gives exponent 2 and significand 5 << 61.
        return new long[]{value < 0 ? 1 : 0, 63 - shift, magnitude << shift};
    }

    /** The same for a double; the significand keeps the double's 53 bits at its top. */
    private static long[] fromDouble(double value) {
        // Raw bits keep a NaN's payload, which is carried into the significand.
        long bits = Double.doubleToRawLongBits(value);
        long sign = bits >>> 63;
        int exponent = (int) ((bits >>> 52) & 0x7FF);
        long fraction = bits & 0xF_FFFF_FFFF_FFFFL;
        if (exponent == 0x7FF) {
            // Infinity keeps only the integer bit; a NaN also keeps its fraction below it, which
            // is what later reads as NaN.
            return new long[]{sign, MAX_EXPONENT - BIAS, fraction == 0 ? Long.MIN_VALUE : Long.MIN_VALUE | (fraction << 11)};
        } else if (exponent == 0) {
            if (fraction == 0) {
                return new long[]{sign, -BIAS, 0};
            }
            int shift = Long.numberOfLeadingZeros(fraction);
            // A subnormal is fraction * 2^-1074, and normalizing shifts it by shift, so the
            // exponent is -1011 - shift. The smallest, fraction 1, gives shift 63 and exponent
            // -1074, well inside the long double range.
            return new long[]{sign, -1022 - (shift - 11), fraction << shift};
        }
        // The explicit integer bit goes to bit 63 and the 52 fraction bits to bits 62..11. 1.0
        // gives exponent 0 and significand 2^63.
        return new long[]{sign, exponent - 1023, Long.MIN_VALUE | (fraction << 11)};
    }

    /** Writes sign, exponent and significand as an 80-bit long double: 8 bytes, then 2. */
    private static void writeFP80(long[] parts, Object buffer, InteropLibrary bufferInterop) throws InteropException {
        // Sign goes to bit 15 and the biased exponent to the low 15 bits; 1.0 gives 0x3FFF. Parts
        // from fromLong and fromDouble stay within -16383..16384, so the mask drops nothing.
        short signExponent = (short) ((parts[0] << 15) | ((parts[1] + BIAS) & MAX_EXPONENT));
        // The buffer must hold at least 10 bytes.
        bufferInterop.writeBufferLong(buffer, ByteOrder.LITTLE_ENDIAN, 0, parts[2]);
        bufferInterop.writeBufferShort(buffer, ByteOrder.LITTLE_ENDIAN, 8, signExponent);
    }

    /** Writes them as a 128-bit long double: the low 8 bytes of the fraction, then the rest. */
    private static void writeFP128(long[] parts, Object buffer, InteropLibrary bufferInterop) throws InteropException {
        // Dropping the integer bit is exact only when it is set or the value is zero, which
        // fromLong and fromDouble ensure.
        long fraction = parts[2] << 1; // the integer bit is hidden
        // High word: sign in bit 63, exponent in bits 48..62, top 48 fraction bits below; the low
        // word gets the last 16 bits at its top. 1.0 gives high 0x3FFF_0000_0000_0000 and low 0.
        long high = (parts[0] << 63) | (((parts[1] + BIAS) & MAX_EXPONENT) << 48) | (fraction >>> 16);
        bufferInterop.writeBufferLong(buffer, ByteOrder.LITTLE_ENDIAN, 0, fraction << 48);
        bufferInterop.writeBufferLong(buffer, ByteOrder.LITTLE_ENDIAN, 8, high);
    }

    private static Decoded readFP80(Object buffer, InteropLibrary bufferInterop) throws InteropException {
        long significand = bufferInterop.readBufferLong(buffer, ByteOrder.LITTLE_ENDIAN, 0);
        int signExponent = bufferInterop.readBufferShort(buffer, ByteOrder.LITTLE_ENDIAN, 8) & 0xFFFF;
        boolean negative = (signExponent >>> 15) != 0;
        int exponent = signExponent & MAX_EXPONENT;
        if (exponent == MAX_EXPONENT) {
            // With the exponent all ones, any set bit below the integer bit makes a NaN; the
            // integer bit itself is not looked at.
            boolean nan = (significand << 1) != 0;
            return new Decoded(negative, BigInteger.ZERO, 0, !nan, nan);
        }
        // Unsigned, so a significand with bit 63 set stays positive: 1.0 reads as 2^63 * 2^(16383
        // - 16383 - 63).
        BigInteger unsigned = new BigInteger(Long.toUnsignedString(significand));
        // A zero exponent is the denormal range, with the exponent of 1.
        return Decoded.finite(negative, unsigned, Math.max(exponent, 1) - BIAS - 63);
    }

    private static Decoded readFP128(Object buffer, InteropLibrary bufferInterop) throws InteropException {
        long low = bufferInterop.readBufferLong(buffer, ByteOrder.LITTLE_ENDIAN, 0);
        long high = bufferInterop.readBufferLong(buffer, ByteOrder.LITTLE_ENDIAN, 8);
        boolean negative = high < 0;
        int exponent = (int) ((high >>> 48) & MAX_EXPONENT);
        // 48 fraction bits from the high word and 64 from the low make 112.
        BigInteger fraction = BigInteger.valueOf(high & 0xFFFF_FFFF_FFFFL).shiftLeft(64).or(new BigInteger(Long.toUnsignedString(low)));
        if (exponent == MAX_EXPONENT) {
            boolean nan = fraction.signum() != 0;
            return new Decoded(negative, BigInteger.ZERO, 0, !nan, nan);
        }
        // The hidden bit at 112 belongs only to normals; exponent 0 means zero or subnormal.
        BigInteger significand = exponent == 0 ? fraction : fraction.setBit(112);
        // 1.0 reads as 2^112 * 2^(16383 - 16383 - 112).
        return Decoded.finite(negative, significand, Math.max(exponent, 1) - BIAS - 112);
    }

    /** A number that goes to native as an 80-bit long double. */
    static final class FP80Number {

        final Object number;

        FP80Number(Object number) {
            this.number = number;
        }

        boolean isSerializable() {
            return true;
        }

        static final class Serialize {

            private Serialize() {
            }

            /**
             * A long is written whole: 2^63 - 1 keeps all 63 bits, where a double would round it
             * to 2^63.
             */
            static void doLong(FP80Number receiver, Object buffer, InteropLibrary numberInterop, InteropLibrary bufferInterop) {
                try {
                    writeFP80(fromLong(numberInterop.asLong(receiver.number)), buffer, bufferInterop);
                } catch (InteropException e) {
                    // Neither the number nor the buffer is expected to fail here; a failure
                    // becomes an internal error.
                    throw CompilerDirectives.shouldNotReachHere(e);
                }
            }

            static void doDouble(FP80Number receiver, Object buffer, InteropLibrary numberInterop, InteropLibrary bufferInterop) {
                try {
                    writeFP80(fromDouble(numberInterop.asDouble(receiver.number)), buffer, bufferInterop);
                } catch (InteropException e) {
                    throw CompilerDirectives.shouldNotReachHere(e);
                }
            }
        }
    }

    /** A number that goes to native as a 128-bit long double. */
    static final class FP128Number {

        final Object number;

        FP128Number(Object number) {
            this.number = number;
        }

        boolean isSerializable() {
            return true;
        }

        static final class Serialize {

            private Serialize() {
            }

            static void doLong(FP128Number receiver, Object buffer, InteropLibrary numberInterop, InteropLibrary bufferInterop) {
                try {
                    writeFP128(fromLong(numberInterop.asLong(receiver.number)), buffer, bufferInterop);
                } catch (InteropException e) {
                    throw CompilerDirectives.shouldNotReachHere(e);
                }
            }

            static void doDouble(FP128Number receiver, Object buffer, InteropLibrary numberInterop, InteropLibrary bufferInterop) {
                try {
                    writeFP128(fromDouble(numberInterop.asDouble(receiver.number)), buffer, bufferInterop);
                } catch (InteropException e) {
                    throw CompilerDirectives.shouldNotReachHere(e);
                }
            }
        }
    }

    /**
     * The interop number messages of a long double read from a buffer; the format gives the
     * decoding. Every long double has a nearest double, so each one fits in a double.
     */
    private abstract static class LongDoubleBuffer {

        final Object buffer;

        LongDoubleBuffer(Object buffer) {
            this.buffer = buffer;
        }

        abstract Decoded decode(InteropLibrary interop) throws InteropException;

        /**
         * A buffer that cannot be read counts as no number instead of throwing.
         */
        private Decoded tryDecode(InteropLibrary interop) {
            try {
                return decode(interop);
            } catch (InteropException e) {
                return null;
            }
        }

        private Decoded decodeOrFail(InteropLibrary interop) throws UnsupportedMessageException {
            Decoded value = tryDecode(interop);
            if (value == null) {
                throw UnsupportedMessageException.create();
            }
            return value;
        }

        boolean isNumber(InteropLibrary interop) {
            return tryDecode(interop) != null;
        }

        boolean fitsInByte(InteropLibrary interop) {
            Decoded value = tryDecode(interop);
            // Only integral values fit: 2.5 is not a byte though it is in range.
            return value != null && value.fitsIn(Byte.MIN_VALUE, Byte.MAX_VALUE);
        }

        boolean fitsInShort(InteropLibrary interop) {
            Decoded value = tryDecode(interop);
            return value != null && value.fitsIn(Short.MIN_VALUE, Short.MAX_VALUE);
        }

        boolean fitsInInt(InteropLibrary interop) {
            Decoded value = tryDecode(interop);
            return value != null && value.fitsIn(Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        boolean fitsInLong(InteropLibrary interop) {
            Decoded value = tryDecode(interop);
            return value != null && value.fitsIn(Long.MIN_VALUE, Long.MAX_VALUE);
        }

        boolean fitsInBigInteger(InteropLibrary interop) {
            Decoded value = tryDecode(interop);
            return value != null && value.toInteger() != null;
        }

        boolean fitsInFloat(InteropLibrary interop) {
            Decoded value = tryDecode(interop);
            return value != null && value.fitsInFloat();
        }

        boolean fitsInDouble() {
            // Answers without reading the buffer.
            return true;
        }

        byte asByte(InteropLibrary interop) throws UnsupportedMessageException {
            if (!fitsInByte(interop)) {
                throw UnsupportedMessageException.create();
            }
            // The fit check bounds the integer, so narrowing drops nothing; the buffer is read a
            // second time here.
            return decodeOrFail(interop).toInteger().byteValue();
        }

        short asShort(InteropLibrary interop) throws UnsupportedMessageException {
            if (!fitsInShort(interop)) {
                throw UnsupportedMessageException.create();
            }
            return decodeOrFail(interop).toInteger().shortValue();
        }

        int asInt(InteropLibrary interop) throws UnsupportedMessageException {
            if (!fitsInInt(interop)) {
                throw UnsupportedMessageException.create();
            }
            return decodeOrFail(interop).toInteger().intValue();
        }

        long asLong(InteropLibrary interop) throws UnsupportedMessageException {
            if (!fitsInLong(interop)) {
                throw UnsupportedMessageException.create();
            }
            return decodeOrFail(interop).toInteger().longValue();
        }

        BigInteger asBigInteger(InteropLibrary interop) throws UnsupportedMessageException {
            // No range limit: only fractions, NaN and infinities fail.
            BigInteger value = decodeOrFail(interop).toInteger();
            if (value == null) {
                throw UnsupportedMessageException.create();
            }
            return value;
        }

        float asFloat(InteropLibrary interop) throws UnsupportedMessageException {
            if (!fitsInFloat(interop)) {
                throw UnsupportedMessageException.create();
            }
            // The fit check makes this cast exact.
            return (float) decodeOrFail(interop).toDouble();
        }

        double asDouble(InteropLibrary interop) throws UnsupportedMessageException {
            // Rounds to the nearest double; fails only on an unreadable buffer.
            return decodeOrFail(interop).toDouble();
        }

        Object toDisplayString(@SuppressWarnings("unused") boolean allowSideEffects, InteropLibrary interop) {
            Decoded value = tryDecode(interop);
            // An unreadable buffer shows a placeholder rather than failing.
            return value == null ? "<unreadable long double>" : value.toString();
        }
    }

    /** An 80-bit long double from native, in the buffer that holds its 10 bytes. */
    static final class FP80Buffer extends LongDoubleBuffer {

        FP80Buffer(Object buffer) {
            super(buffer);
        }

        @Override
        Decoded decode(InteropLibrary interop) throws InteropException {
            return readFP80(buffer, interop);
        }
    }

    /** A 128-bit long double from native, in the buffer that holds its 16 bytes. */
    static final class FP128Buffer extends LongDoubleBuffer {

        FP128Buffer(Object buffer) {
            super(buffer);
        }

        @Override
        Decoded decode(InteropLibrary interop) throws InteropException {
            return readFP128(buffer, interop);
        }
    }
}
