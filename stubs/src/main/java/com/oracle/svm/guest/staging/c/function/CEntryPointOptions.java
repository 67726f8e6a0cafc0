// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.guest.staging.c.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** More settings of an entry point: what runs on the caller's side after it returns. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CEntryPointOptions {

    Class<?> callerEpilogue() default Object.class;
}
