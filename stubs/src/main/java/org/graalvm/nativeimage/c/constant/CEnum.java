// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.constant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A Java enum whose constants stand for the values of a C enum. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CEnum {
    /** The name of the C enum; empty when it has none. */
    String value() default "";
}
