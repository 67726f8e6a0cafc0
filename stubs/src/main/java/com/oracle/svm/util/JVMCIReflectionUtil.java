// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

import com.oracle.graal.pointsto.meta.AnalysisType;
import java.net.URL;
import jdk.graal.compiler.vmaccess.ResolvedJavaModule;

public class JVMCIReflectionUtil {

    /** Where the class of the type was loaded from, if known. */
    public static URL getOrigin(AnalysisType type) {
        var source = type.getJavaClass().getProtectionDomain().getCodeSource();
        return source == null ? null : source.getLocation();
    }

    public static ResolvedJavaModule getModule(AnalysisType type) {
        return new ResolvedJavaModule(type.getJavaClass().getModule());
    }

    public static String getPackageName(AnalysisType type) {
        return type.getJavaClass().getPackageName();
    }
}
