/*
 * Persisted runtime code whose isValid always returns false, whatever the wrapped installed code
 * is.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;

/**
 * Persisted runtime code that is never valid.
 */
final class InvalidPersistedRuntimeCode extends PersistedRuntimeCode {
    InvalidPersistedRuntimeCode(SubstrateInstalledCode installedCode) {
        super(installedCode);
    }

    @Override
    boolean isValid() {
        return false;
    }
}
