// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.core.meta.SharedMethod;

import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/** Installs machine code compiled at run time: its memory, and its code information. */
public abstract class AbstractRuntimeCodeInstaller {
    protected Pointer allocateCodeMemory(long size) {
        throw new UnsupportedOperationException("code memory exists only in a built image");
    }

    protected void makeCodeMemoryExecutableReadOnly(Pointer start, UnsignedWord size) {
        throw new UnsupportedOperationException("code memory exists only in a built image");
    }

    /** Publishes the code information, which the caller keeps tethered, and makes the installed code refer to it. */
    protected void doInstallPreparedAndTethered(SharedMethod method, CodeInfo codeInfo, SubstrateInstalledCode installedCode) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }
}
