// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.guest.staging.c.function;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CFunctionOptions {
    Transition transition();

    enum Transition {
        TO_VM
    }
}
