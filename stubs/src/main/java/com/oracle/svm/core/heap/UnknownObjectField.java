// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field whose value the image builder cannot see at build time. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UnknownObjectField {
    /** The build phase after which the value is known. */
    Class<?> availability() default Object.class;

    /** The types the field's values may have. */
    Class<?>[] types() default {};
}
