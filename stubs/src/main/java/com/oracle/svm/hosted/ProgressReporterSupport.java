// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import com.oracle.svm.hosted.code.CompileQueue;
import java.util.Collection;
import java.util.List;
import org.graalvm.nativeimage.hosted.Feature;

public class ProgressReporterSupport {

    public static ProgressReporterSupport singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(ProgressReporterSupport.class);
    }

    public boolean isDeserializationEnabled() {
        return false;
    }
}
