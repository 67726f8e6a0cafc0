package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.thread.ContinuationSupport;

import jdk.graal.compiler.api.replacements.Fold;

/**
 * The continuation support of images that have an auxiliary image heap, whose stored
 * continuations are persisted with it.
 */
final class PersistedContinuationSupport extends ContinuationSupport {
    /** An entry of the map of a persisted continuation's frames. */
    static final class PersistedContinuationEntry {
        /**
         * Holds only static helpers and is never instantiated.
         */
        private PersistedContinuationEntry() {
        }

        /** Each entry stands for one reference slot of the frames. */
        @Fold
        static int bytesCoveredByEntry() {
            // For example, with 4-byte references each entry covers 4 bytes, and with 8-byte
            // references it covers 8.
            return ConfigurationValues.getObjectLayout().getReferenceSize();
        }
    }
}
