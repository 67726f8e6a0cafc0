/*
 * During registration it installs implementations of the auxiliary image heap and of continuation
 * support as image singletons. During setup it adds a runtime initialization hook for auxiliary
 * images, but only when the current image supports auxiliary code handles.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.genscavenge.AuxiliaryImageHeap;
import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.thread.ContinuationSupport;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

public class AuxiliaryImageHeapFeature implements Feature {
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(AuxiliaryImageHeap.class, new AuxiliaryImageHeapImpl());
        ImageSingletons.add(ContinuationSupport.class, new ContinuationSupportImpl());
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        // Images without auxiliary code support get no hook and do no auxiliary image work at
        // startup.
        if (AuxiliaryCodeHandle.isSupportedInCurrentImage()) {
            RuntimeSupport.getRuntimeSupport().addInitializationHook(new AuxiliaryImageInitializationHook());
        }
    }
}
