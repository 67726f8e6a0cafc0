// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.annotate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RecomputeFieldValue {
    boolean isFinal() default false;
    RecomputeFieldValue.Kind kind() default RecomputeFieldValue.Kind.None;
    public enum Kind {
        None,
        AtomicFieldUpdaterOffset
    }
}
