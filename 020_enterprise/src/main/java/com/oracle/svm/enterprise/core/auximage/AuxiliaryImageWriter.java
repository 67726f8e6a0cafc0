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
        for (int i = 0; i < buffer.limit(); i++) {
            if (buffer.get(i) != 0) {
                count++;
            }
        }
        return count;
    }
}
