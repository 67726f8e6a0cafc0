// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RestrictHeapAccess {
    /** What the annotated code may do with the heap. */
    enum Access {
        UNRESTRICTED,
        NO_ALLOCATION
    }

    Access access() default Access.UNRESTRICTED;
    String reason() default "";
}
