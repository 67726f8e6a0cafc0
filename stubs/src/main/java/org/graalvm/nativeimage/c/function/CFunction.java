// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A native method that calls the C function of the same name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CFunction {
    String value() default "";

    Transition transition() default Transition.TO_NATIVE;

    /** Whether the thread changes to the native state around the call. */
    enum Transition {
        TO_NATIVE,
        NO_TRANSITION
    }
}
