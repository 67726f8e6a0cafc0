// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an option whose files belong in a build bundle, with the role they play there. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BundleMember {
    enum Role {
        Input
    }

    Role role();
}
