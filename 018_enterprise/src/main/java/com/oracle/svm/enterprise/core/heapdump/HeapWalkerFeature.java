/*
 * Registers, right after the feature itself is registered, the HeapWalker singleton, the heap dump
 * support implementation and a HeapDumper. On Windows the dumper is an UnsupportedImageWriter
 * whose message names the platform; on other platforms it is a HeapDumpContainer.
 */
package com.oracle.svm.enterprise.core.heapdump;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.enterprise.core.HeapDumpSupportImpl;
import com.oracle.svm.enterprise.core.HeapDumper;
import com.oracle.svm.enterprise.core.UnsupportedImageWriter;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Registers the heap dump support, or an unsupported placeholder on Windows.
 */
@AutomaticFeature
class HeapWalkerFeature implements Feature {

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(HeapWalker.class, new HeapWalker());
        ImageSingletons.add(org.graalvm.nativeimage.impl.HeapDumpSupport.class, new HeapDumpSupportImpl());
        // The platform check runs at image build time, so each image registers exactly one
        // HeapDumper.
        if (Platform.includedIn(Platform.WINDOWS.class)) {
            ImageSingletons.add(HeapDumper.class, new UnsupportedImageWriter("Currently not supported for " + ImageSingletons.lookup(Platform.class)));
        } else {
            ImageSingletons.add(HeapDumper.class, new HeapDumpContainer());
        }

    }
}
