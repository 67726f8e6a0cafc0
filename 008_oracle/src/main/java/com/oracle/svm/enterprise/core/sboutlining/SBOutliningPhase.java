package com.oracle.svm.enterprise.core.sboutlining;

/**
 * StringBuilder outlining. Only its shared state is held here; {@link l} registers it as an image
 * singleton.
 */
public final class SBOutliningPhase {
    /** The state that the outlining shares across the compilations of one image. */
    public static final class SBOutliningPhaseState {
    }
}
