// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.option;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BundleMember {
    Role role();

    enum Role {
        Input
    }
}
