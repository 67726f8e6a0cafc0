// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.annotate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {
}
