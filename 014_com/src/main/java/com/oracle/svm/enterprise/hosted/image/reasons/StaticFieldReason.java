package com.oracle.svm.enterprise.hosted.image.reasons;

import com.oracle.svm.hosted.meta.HostedField;

import jdk.vm.ci.meta.ResolvedJavaField;

/**
 * Reason for a static {@link HostedField} referencing a native image heap object as the root
 * reason for its inclusion in the image heap.
 */
public final class StaticFieldReason extends RootReason {
    private HostedField field;

    /**
     * Returns the child of {@code parent} for the given field, creating it if not present.
     */
    public static StaticFieldReason create(IdGenerator idGenerator, Reason parent, HostedField field) {
        String value = StaticFieldReason.stringify(field);
        return parent.getOrCreateChild(value, () -> {
            long nextId = idGenerator.nextId();
            // Freshly created reasons take negative ids, which keeps them apart from deserialized
            // ones.
            assert nextId < 0;
            return new StaticFieldReason(nextId, parent, value, field);
        });
    }

    private static String stringify(HostedField field) {
        ResolvedJavaField resolvedField = field.getWrapped().getWrapped();
        String className = toStableClassName(field.getDeclaringClass());
        return canonicalizeClassAndMethodNames(className) +
                resolvedField.getName();
    }

    /**
     * Returns the child of {@code parent} with the given value, creating a deserialized reason
     * without a field if not present.
     *
     * @param id     the id of the deserialized reason
     * @param parent the parent node
     * @param value  the value identifying the reason
     * @return the resulting reason for the field
     */
    public static StaticFieldReason deserialized(long id, Reason parent, String value) {
        // Deserialized ids must be strictly positive, because 0 belongs to the universe root.
        assert id > 0;

        // If a child with this value already exists, it is returned unchanged, even though it may
        // keep its own id and field.
        return parent.getOrCreateChild(value, () -> new StaticFieldReason(id, parent, value));
    }

    private StaticFieldReason(long id, Reason parent, String description, HostedField field) {
        super(id, parent, description);
        this.field = field;
    }

    private StaticFieldReason(long id, Reason parent, String description) {
        super(id, parent, description);
    }

    /**
     * Obtains the field. The field is not set for deserialized reasons.
     */
    public HostedField field() {
        // Deserialized reasons never get a field, so this must only be called on reasons built by
        // create.
        assert this.field != null;
        return field;
    }
}
