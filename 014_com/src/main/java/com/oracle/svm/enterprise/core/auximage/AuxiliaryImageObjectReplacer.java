package com.oracle.svm.enterprise.core.auximage;

/**
 * Replaces objects when an auxiliary image is persisted.
 *
 * @see PersistedContinuationReplacer
 */
public interface AuxiliaryImageObjectReplacer {
    /**
     * Called once before any replace calls; the default does nothing.
     */
    default void prologue(Access access) {
    }

    /**
     * Returns the object to persist in place of original, or original itself when it is not
     * replaced.
     */
    Object replace(Object original, Access access);

    default void epilogue(EpilogueAccess access) {

    }

    interface Access {
    }

    interface EpilogueAccess extends Access {
        /**
         * Lets a replacer register a replacement after the normal pass, during the epilogue.
         */
        void replaceLate(Object original, Object replacement);
    }
}
