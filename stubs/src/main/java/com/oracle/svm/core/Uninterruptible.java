// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Code that must not reach a safepoint, with the reason why. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Uninterruptible {
    String reason();

    boolean calleeMustBe() default true;

    boolean mayBeInlined() default false;

    boolean callerMustBe() default false;
}
