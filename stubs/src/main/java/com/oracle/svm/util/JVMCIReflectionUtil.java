// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

import com.oracle.graal.pointsto.meta.AnalysisType;
import java.net.URL;
import jdk.graal.compiler.vmaccess.ResolvedJavaModule;

public class JVMCIReflectionUtil {

    public static URL getOrigin(AnalysisType arg0) {
        return null;
    }

    public static ResolvedJavaModule getModule(AnalysisType arg0) {
        return null;
    }

    public static Object getPackageName(AnalysisType arg0) {
        return null;
    }

    public static Object getPackageName(Object arg0) {
        return null;
    }
}
