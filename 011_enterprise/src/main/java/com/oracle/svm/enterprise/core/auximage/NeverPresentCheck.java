/*
 * A presence check whose isPresent answer is always false.
 */
package com.oracle.svm.enterprise.core.auximage;

final class NeverPresentCheck implements PresenceCheck {
    @Override
    public boolean isPresent() {
        return false;
    }
}
