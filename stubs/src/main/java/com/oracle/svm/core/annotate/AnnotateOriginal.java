// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.annotate;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface AnnotateOriginal {
}
