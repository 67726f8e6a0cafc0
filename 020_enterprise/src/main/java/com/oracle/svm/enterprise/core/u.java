package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.jdk.RuntimeSupport;

/*
 * Keeps this name: the service registration refers to it by its fully qualified name.
 */
@AutomaticallyRegisteredFeature
class u implements InternalFeature {

    /**
     * Executables use the startup hook; shared libraries use the C entry points in
     * ReachableMetadataDumper instead.
     */
    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return !SubstrateOptions.SharedLibrary.getValue();
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        // The hook runs at image startup, before the application's main code.
        RuntimeSupport.getRuntimeSupport().addStartupHook(new DumpMethodsStartupHook());
    }
}
