package com.oracle.svm.enterprise.hosted.image.reasons;

/**
 * Internal reason that indicates that the object in question is included in the image heap because
 * {@code heapInclusionReason} prescribes this object to be included in the image heap.
 * <p>
 * Hosted reason.
 */
public final class KnownHeapInclusionReason extends RootReason {
    /**
     * The inclusion reason text is the key, so reasons for one cause are shared under a parent.
     */
    public static KnownHeapInclusionReason create(IdGenerator idGenerator, Reason parent, String heapInclusionReason) {
        return parent.getOrCreateChild(heapInclusionReason, () -> {
            long id = idGenerator.nextId();
            assert id < 0;

            return new KnownHeapInclusionReason(id, parent, heapInclusionReason);
        });
    }

    public static KnownHeapInclusionReason deserialized(long id, Reason parent, String value) {
        // Positive ids mark reasons read back from serialized data.
        assert id > 0;
        return parent.getOrCreateChild(value, () -> new KnownHeapInclusionReason(id, parent, value));
    }

    private KnownHeapInclusionReason(long id, Reason parent, String value) {
        super(id, parent, value);
    }
}
