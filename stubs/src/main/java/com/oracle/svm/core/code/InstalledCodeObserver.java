// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import com.oracle.svm.core.meta.SharedMethod;
import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.DebugContext;
import org.graalvm.word.Pointer;

public interface InstalledCodeObserver {

    public static interface Factory {

        InstalledCodeObserver create(DebugContext debug, SharedMethod method, CompilationResult compilation, Pointer code, int codeSize);
    }

    /** Called when the code is installed; the handle it returns is released with the code. */
    InstalledCodeObserverHandle install();

    /** What an observer keeps of installed code, in native memory: first the accessor that handles it. */
    public static interface InstalledCodeObserverHandle extends org.graalvm.word.PointerBase {
        InstalledCodeObserverHandleAccessor getAccessor();

        void setAccessor(InstalledCodeObserverHandleAccessor accessor);
    }

    /** Acts on the handles of one kind of observer. */
    public static interface InstalledCodeObserverHandleAccessor {
        /** Called when the installed code is freed; releases the handle. */
        void release(InstalledCodeObserverHandle handle);
    }
}
