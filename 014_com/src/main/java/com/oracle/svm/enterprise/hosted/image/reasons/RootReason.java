package com.oracle.svm.enterprise.hosted.image.reasons;

/**
 * Abstract for the reasons that start a chain of references.
 */
public abstract sealed class RootReason extends Reason permits BytecodePositionReason,
        CompilationReason, DescriptionReason, KnownHeapInclusionReason, StaticFieldReason {
    RootReason(long id, Reason parent, String value) {
        // A root reason can still have a parent; its parent is normally the universe node.
        super(id, parent, value);
    }
}
