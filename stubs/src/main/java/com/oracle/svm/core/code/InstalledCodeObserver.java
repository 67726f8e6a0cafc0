// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import com.oracle.svm.core.meta.SharedMethod;
import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.DebugContext;
import org.graalvm.word.Pointer;

public interface InstalledCodeObserver {

    public static interface Factory {

        default InstalledCodeObserver create(DebugContext debug, SharedMethod method, CompilationResult compilation, Pointer code, int codeSize) {
            return null;
        }
    }

    default Object install() {
        return null;
    }

    public static class InstalledCodeObserverHandle {
    }

    public static class InstalledCodeObserverHandleAccessor {
    }
}
