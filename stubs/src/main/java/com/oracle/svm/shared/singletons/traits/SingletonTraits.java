// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.singletons.traits;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** How a singleton of the image may be used; each value names a trait class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SingletonTraits {
    Class<?> access();

    Class<?> layeredCallbacks();

    Class<?> layeredInstallationKind() default Object.class;

    Class<?>[] other() default {};
}
