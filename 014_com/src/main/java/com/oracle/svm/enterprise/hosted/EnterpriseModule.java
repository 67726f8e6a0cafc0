package com.oracle.svm.enterprise.hosted;

/**
 * Interface to be used by modules that want to express that they belong to enterprise
 * native-image.
 */
public interface EnterpriseModule {
}
