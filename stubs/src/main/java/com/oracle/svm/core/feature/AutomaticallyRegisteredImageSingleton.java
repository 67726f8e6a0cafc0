// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.feature;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AutomaticallyRegisteredImageSingleton {
    /** The keys the singleton is registered under; none means its own class. */
    Class<?>[] value() default {};

    /** Suppliers that must all answer true for the singleton to be registered. */
    Class<? extends java.util.function.BooleanSupplier>[] onlyWith() default {};
}
