/*
 * Limits the C context for the protection key headers to Linux AMD64 builds with the
 * ExtendedLinuxHeaders debug option enabled.
 */
package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.posix.headers.PosixDirectives;
import com.oracle.svm.enterprise.core.DebugOptions;

import org.graalvm.nativeimage.Platform;

class MpkDirectives extends PosixDirectives {

    @Override
    public boolean isInConfiguration() {
        return Platform.includedIn(Platform.LINUX_AMD64.class) &&
                        DebugOptions.ExtendedLinuxHeaders.getValue();
    }
}
