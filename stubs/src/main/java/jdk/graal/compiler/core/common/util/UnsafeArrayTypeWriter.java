// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.util;

import java.io.ByteArrayOutputStream;

/** Writes values into a growing byte array, little-endian. */
public interface UnsafeArrayTypeWriter {
    /** A writer; unaligned access only concerns how the real one stores values. */
    static UnsafeArrayTypeWriter create(Object supportsUnalignedMemoryAccess) {
        // The flag is ignored here, unlike Graal, which picks a writer by it.
        return new Bytes();
    }

    default byte[] toArray() { return null; }
    default void putS4(Object arg0) {}

    void putU1(long value);

    long getBytesWritten();

    /** Copies the bytes written into result and returns it. */
    byte[] toArray(byte[] result);

    /** The writer on a byte array. */
    final class Bytes implements UnsafeArrayTypeWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        @Override
        public void putU1(long value) {
            out.write((int) value);
        }

        @Override
        public void putS4(Object value) {
            int v = ((Number) value).intValue();
            for (int i = 0; i < 4; i++) {
                out.write(v >>> (8 * i));
            }
        }

        @Override
        public long getBytesWritten() {
            return out.size();
        }

        @Override
        public byte[] toArray() {
            return out.toByteArray();
        }

        @Override
        public byte[] toArray(byte[] result) {
            byte[] bytes = out.toByteArray();
            System.arraycopy(bytes, 0, result, 0, bytes.length);
            return result;
        }
    }
}
