package com.oracle.svm.enterprise.hosted.image.reasons;

/**
 * Internal reason that can be attached to any object to describe that object in terms of why
 * experts believe the object to be included in the image.
 * <p>
 * Hosted reason.
 */
public final class DescriptionReason extends RootReason {
    /**
     * The description text itself is the key, so equal descriptions under one parent share a
     * reason.
     */
    public static DescriptionReason create(IdGenerator idGenerator, Reason parent, String value) {
        return parent.getOrCreateChild(value, () -> {
            long id = idGenerator.nextId();
            assert id < 0;

            return new DescriptionReason(id, parent, value);
        });
    }

    public static DescriptionReason deserialized(long id, Reason parent, String value) {
        assert id > 0;
        return parent.getOrCreateChild(value, () -> new DescriptionReason(id, parent, value));
    }

    private DescriptionReason(long id, Reason parent, String value) {
        super(id, parent, value);
    }
}
