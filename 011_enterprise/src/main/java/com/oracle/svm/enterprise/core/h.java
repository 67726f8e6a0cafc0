/*
 * Build-time feature that, during setup, installs CopiedPrimitiveArrayViewSupport as the
 * PrimitiveArrayViewSupport singleton when CopyPrimitiveElementArrays is on; when the option is
 * off, this feature adds nothing.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.handles.PrimitiveArrayViewSupport;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
class h implements InternalFeature {

    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        if ((boolean) EnterpriseOptions.CopyPrimitiveElementArrays.getValue()) {
            ImageSingletons.add(PrimitiveArrayViewSupport.class, new CopiedPrimitiveArrayViewSupport());
        }
    }
}
