// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.option;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks an option whose value a layered build checks against the layer it builds on. */
@Retention(RetentionPolicy.RUNTIME)
public @interface LayerVerifiedOption {
    Kind kind();

    Severity severity();

    enum Kind {
        Changed
    }

    enum Severity {
        Error
    }
}
