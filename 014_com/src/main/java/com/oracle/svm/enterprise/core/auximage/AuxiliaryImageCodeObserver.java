package com.oracle.svm.enterprise.core.auximage;

/**
 * Observer of events that occur while installing an auxiliary image.
 */
public interface AuxiliaryImageCodeObserver {
    /**
     * Called when all auxiliary image code has been installed.
     */
    default void onAllAuxiliaryImageCodeInstalled() {

    }

    /**
     * Called after all auxiliary image code has been installed.
     */
    default void afterAllAuxiliaryImageCodeInstalled() {

    }
}
