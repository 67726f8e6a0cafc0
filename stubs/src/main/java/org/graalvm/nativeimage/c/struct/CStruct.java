// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.struct;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CStruct {
    String value() default "";
}
