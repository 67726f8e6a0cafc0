// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The native library that the C functions of the annotated class come from. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CLibrary {
    String value();

    boolean requireStatic() default false;
}
