/*
 * Represents an image heap object by its class. The key is the canonicalized stable name of the
 * object's class, so all objects of one class under the same parent map to a single child.
 * ObjectValueReason children refine it with a value, and toString delegates to info() from the
 * ReasonWithObjectInfos base.
 */
package com.oracle.svm.enterprise.hosted.image.reasons;

import com.oracle.svm.hosted.image.NativeImageHeap;

public final class ObjectReason extends ReasonWithObjectInfos {
    public static ObjectReason create(IdGenerator idGenerator, Reason parent, NativeImageHeap.ObjectInfo objectInfo) {
        String value = stringify(objectInfo);
        return parent.getOrCreateChild(value, () -> {
            long id = idGenerator.nextId();
            assert id < 0;

            return new ObjectReason(id, parent, value);
        });
    }

    private static String stringify(NativeImageHeap.ObjectInfo objectInfo) {
        return canonicalizeClassAndMethodNames(toStableClassName(objectInfo.getClazz()));
    }

    public static ObjectReason deserialized(long id, Reason parent, String value) {
        assert id > 0;
        return parent.getOrCreateChild(value, () -> new ObjectReason(id, parent, value));
    }

    private ObjectReason(long id, Reason parent, String value) {
        super(id, parent, value);
    }

    @Override
    public String toString() {
        return info().toString();
    }
}
