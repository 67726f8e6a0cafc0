// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.guest.staging.snippets;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A method that is the target of a foreign call. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubstrateForeignCallTarget {
    boolean stubCallingConvention();

    boolean fullyUninterruptible() default false;
}
