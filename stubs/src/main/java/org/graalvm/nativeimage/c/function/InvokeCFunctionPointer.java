// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.function;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InvokeCFunctionPointer {
    CFunction.Transition transition() default CFunction.Transition.TO_NATIVE;
}
