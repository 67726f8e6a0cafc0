/*
 * During setup, installs CopiedPrimitiveArrayViewSupport as the primitive-array view provider when
 * CopyPrimitiveElementArrays is enabled. Otherwise this feature registers nothing.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.handles.PrimitiveArrayViewSupport;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
class PrimitiveArrayViewFeature implements InternalFeature {

    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        if (EnterpriseCoreOptions.CopyPrimitiveElementArrays.getValue()) {
            ImageSingletons.add(PrimitiveArrayViewSupport.class, new CopiedPrimitiveArrayViewSupport());
        }
    }
}
