package com.oracle.svm.enterprise.core;

/**
 * Registered as used by the enterprise feature before the analysis, so that every image holds
 * this class.
 */
public final class EnterpriseRuntimeRegistration {
    /**
     * Only the presence of the class matters, so it is never instantiated.
     */
    private EnterpriseRuntimeRegistration() {
    }
}
