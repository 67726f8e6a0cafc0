// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The calling convention a method is compiled with. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExplicitCallingConvention {
    SubstrateCallingConventionKind value();
}
