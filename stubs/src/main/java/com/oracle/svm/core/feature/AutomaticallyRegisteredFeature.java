// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a feature that the builder loads without being named on its command line. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutomaticallyRegisteredFeature {
}
