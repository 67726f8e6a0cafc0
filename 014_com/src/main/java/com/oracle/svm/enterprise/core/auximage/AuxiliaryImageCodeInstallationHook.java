/*
 * Runtime initialization hook that installs already-loaded auxiliary image code, whether or not
 * the isolate is the first.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.jdk.RuntimeSupport;

final class AuxiliaryImageCodeInstallationHook implements RuntimeSupport.Hook {

    AuxiliaryImageCodeInstallationHook() {
    }

    @Override
    public void execute(boolean isFirstIsolate) {
        AuxiliaryImageLoader.installLoadedImageCode();
    }
}
