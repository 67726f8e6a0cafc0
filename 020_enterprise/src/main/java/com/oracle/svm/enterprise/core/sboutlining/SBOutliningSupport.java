package com.oracle.svm.enterprise.core.sboutlining;

/**
 * Whether StringBuilder outlining runs: it does when any kind of sequence it outlines (StringBuilder
 * or StringBuffer appends, indy string concatenations) is enabled.
 */
public final class SBOutliningSupport {

    private SBOutliningSupport() {
    }

    /**
     * Any one of the three flags is enough; outlining is skipped only when all are off.
     */
    public static boolean isEnabled() {
        return SBOutliningOptionFlags.OutlineStringBuilderAppends.getValue() || SBOutliningOptionFlags.OutlineStringBufferAppends.getValue() ||
                        SBOutliningOptionFlags.OutlineIndyStringConcatenations.getValue();
    }
}
