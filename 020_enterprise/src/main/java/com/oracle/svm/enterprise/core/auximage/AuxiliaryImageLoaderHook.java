package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.jdk.RuntimeSupport;

/**
 * Forwards the runtime hook to the auxiliary image loader.
 */
final class AuxiliaryImageLoaderHook implements RuntimeSupport.Hook {
    /**
     * The isFirstIsolate flag is ignored; every isolate calls the loader.
     */
    @Override
    public void execute(boolean isFirstIsolate) {
        AuxiliaryImageLoader.onRuntimeHook();
    }
}
