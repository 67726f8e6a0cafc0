// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method whose graph is checked for 64-bit integer values left after long emulation. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LongEmulationTest {
}
