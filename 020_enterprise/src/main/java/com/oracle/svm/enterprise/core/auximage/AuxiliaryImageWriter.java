package com.oracle.svm.enterprise.core.auximage;

import java.nio.ByteBuffer;

/**
 * Helpers of the writing of an auxiliary image.
 */
final class AuxiliaryImageWriter {
    private AuxiliaryImageWriter() {
    }

    /**
     * The bytes of {@code buffer}, from its start to its limit, that are not zero; its position is
     * left as it is.
     */
    static int countNonZeroBytes(ByteBuffer buffer) {
        int count = 0;
        // The absolute get(i) leaves the position where it was, and bytes before the position
        // count too. An empty buffer gives 0.
        for (int i = 0; i < buffer.limit(); i++) {
            if (buffer.get(i) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * What the writer hands its object replacers: besides replacing objects, they name the byte
     * arrays whose references a scanner of their own reports, such as the code of a persisted
     * method.
     */
    interface ObjectAccess extends AuxiliaryImageObjectReplacer.Access {
        /** The references held in {@code array} are those that {@code scanner} reports for it. */
        void addArray(byte[] array, HeapObjectScanner scanner);
    }
}
