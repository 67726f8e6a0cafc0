package com.oracle.svm.enterprise.core.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value, or a method whose calls, are managed outside of Java code (by native
 * code or by the builder), so that the analysis does not treat them as unused.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ExternallyManagedField {
}
