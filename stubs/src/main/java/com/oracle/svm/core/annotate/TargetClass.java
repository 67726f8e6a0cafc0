// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.annotate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TargetClass {
    String className() default "";
    String innerClass() default "";
    Class<?> onlyWith() default Object.class;
    Class<?> value() default Object.class;

    /** No provider: the target is found with the image's class loader. */
    final class NoClassLoaderProvider {
        private NoClassLoaderProvider() {
        }
    }
}
