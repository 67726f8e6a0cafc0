/*
 * Runs AuxiliaryImageLoader.load on every execution of the hook; the isFirstIsolate flag plays no
 * part, so later isolates load too.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.jdk.RuntimeSupport;

/**
 * Runtime hook that invokes {@link AuxiliaryImageLoader#load()}.
 */
final class LoaderRuntimeHook implements RuntimeSupport.Hook {

    @Override
    public void execute(boolean isFirstIsolate) {
        AuxiliaryImageLoader.load();
    }
}
