// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/** Installs the observers of code installed at run time (InstalledCodeObserverSupport). The builder has it in every build. */
@com.oracle.svm.core.feature.AutomaticallyRegisteredFeature
public class InstalledCodeObserverFeature implements Feature {
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(InstalledCodeObserverSupport.class, new InstalledCodeObserverSupport());
    }
}
