/*
 * Installs PosixHeapDumpWriter as the HeapDumpSupport.HeapDumpWriter image singleton when building
 * for Linux or Darwin.
 */
package com.oracle.svm.enterprise.core.posix.heapdump;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.enterprise.core.heapdump.HeapDumpSupport;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@Platforms({Platform.LINUX.class, Platform.DARWIN.class})
@AutomaticFeature
class HeapDumpWriterFeature implements Feature {

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(HeapDumpSupport.HeapDumpWriter.class, new PosixHeapDumpWriter());
    }
}
