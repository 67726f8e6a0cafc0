package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.deopt.SubstrateInstalledCode;

import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What an auxiliary image needs of run-time compilation: the CPU features that run-time compiled
 * code may use, and the access through which the object replacers register what they found while
 * the image is written.
 */
final class RuntimeCodeCompilationSupport {
    private RuntimeCodeCompilationSupport() {
    }

    /**
     * The CPU features of the target that run-time compiled code is compiled for, or null where the
     * architecture does not list them as an enum set. Persisted code is installed only where they
     * include all features it was compiled with.
     */
    static EnumSet<?> currentRuntimeFlags() {
        Set<?> features = ConfigurationValues.getTarget().arch.getFeatures();
        // The set is cloned, so changes to the result leave the architecture's own set as it is.
        // Any other kind of set gives null.
        return features instanceof EnumSet<?> set ? set.clone() : null;
    }

    /**
     * The access that the replacers of one auxiliary image get: it keeps the handle of each
     * installed code, the scanner of each byte array that holds references, and the replacements
     * made late.
     */
    static final class AccessImpl implements AuxiliaryImageWriter.ObjectAccess, AuxiliaryImageObjectReplacer.EpilogueAccess {
        /**
         * Identity maps match installed code and arrays by object, so two equal byte arrays stay
         * separate entries.
         */
        final Map<SubstrateInstalledCode, ImageSupport> handles = new IdentityHashMap<>();
        /** The installed code whose handle takes its place in the image, not only beside it. */
        final Map<SubstrateInstalledCode, Boolean> replacedCode = new IdentityHashMap<>();
        final Map<Object, HeapObjectScanner> arrayScanners = new IdentityHashMap<>();
        final Map<Object, Object> lateReplacements = new IdentityHashMap<>();

        void registerHandle(ImageSupport handle, SubstrateInstalledCode code, boolean replaceCode) {
            // handles and replacedCode are always written together, so they hold the same keys.
            // Registering the same code again overwrites both.
            handles.put(code, handle);
            replacedCode.put(code, replaceCode);
        }

        @Override
        public void addArray(byte[] array, HeapObjectScanner scanner) {
            // A later call for the same array replaces its scanner.
            arrayScanners.put(array, scanner);
        }

        @Override
        public void replaceLate(Object original, Object replacement) {
            // A later call for the same original replaces the earlier replacement.
            lateReplacements.put(original, replacement);
        }
    }
}
