package com.oracle.svm.enterprise.core.annotate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks elements that can be reflectively accessed during execution.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReflectivelyAccessed {
}
