// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.snippets;

import com.oracle.svm.core.hub.DynamicHub;

public class KnownIntrinsics {

    /**
     * Null in this stub; in a built image, the hub of the object's class.
     */
    public static DynamicHub readHub(Object arg0) {
        return null;
    }
    public static org.graalvm.word.Pointer readStackPointer() { return null; }

    /** Tells the compiler the type of a value whose type it cannot know. */
    public static <T> T convertUnknownValue(Object value, Class<T> type) {
        return type.cast(value);
    }

    /** The stack pointer of the caller's frame; outside a built image no frame of compiled code calls, so it is null. */
    public static org.graalvm.word.Pointer readCallerStackPointer() {
        return jdk.graal.compiler.word.Word.zero();
    }

    /** The base of the image heap, which the image keeps in a reserved register. */
    public static org.graalvm.word.Pointer heapBase() {
        throw new UnsupportedOperationException("an intrinsic of the built image");
    }
}
