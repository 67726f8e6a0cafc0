/*
 * Models one array element step in a reason path. create keys the child of parent by the decimal
 * index, so index 7 under the same parent always maps to the key "7". Newly made reasons take a
 * negative id from the generator, deserialized ones keep their positive id, and toString shows the
 * parent's text.
 */
package com.oracle.svm.enterprise.hosted.image.reasons;

public final class ArrayAccessReason extends Reason {
    public static ArrayAccessReason create(IdGenerator idGenerator, Reason parent, int index) {
        String value = stringify(index);
        return parent.getOrCreateChild(value, () -> {
            long id = idGenerator.nextId();
            assert id < 0;
            return new ArrayAccessReason(id, parent, value);
        });
    }

    private static String stringify(int index) {
        return String.valueOf(index);
    }

    public static ArrayAccessReason deserialized(long id, Reason parent, String value) {
        assert id > 0;
        return parent.getOrCreateChild(value, () -> new ArrayAccessReason(id, parent, value));
    }

    private ArrayAccessReason(long id, Reason parent, String value) {
        super(id, parent, value);
    }

    @Override
    public String toString() {
        return parent().toString();
    }
}
