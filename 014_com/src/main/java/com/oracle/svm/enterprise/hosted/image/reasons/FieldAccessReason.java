/*
 * Represents reading a field of an object in a reason path. The key is the bare field name, taken
 * two wrapping levels below the HostedField. Two fields with the same name under the same object
 * reason therefore share one child. toString shows the parent's text.
 */
package com.oracle.svm.enterprise.hosted.image.reasons;

import com.oracle.svm.hosted.meta.HostedField;

public final class FieldAccessReason extends Reason {

    public static FieldAccessReason create(IdGenerator idGenerator, Reason objectReason, HostedField field) {
        String value = stringify(field);

        return objectReason.getOrCreateChild(value, () -> {
            long id = idGenerator.nextId();
            assert id < 0;

            return new FieldAccessReason(id, objectReason, value);
        });
    }

    public static FieldAccessReason deserialized(long id, Reason parent, String value) {
        assert id > 0;
        return parent.getOrCreateChild(value, () -> new FieldAccessReason(id, parent, value));
    }

    private static String stringify(HostedField field) {
        return field.getWrapped().getWrapped().getName();
    }

    private FieldAccessReason(long id, Reason parent, String value) {
        super(id, parent, value);
    }

    @Override
    public String toString() {
        return parent().toString();
    }
}
