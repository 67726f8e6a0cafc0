// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import java.lang.reflect.Executable;

public class OriginalMethodProvider {

    public static Executable getJavaMethod(AnalysisMethod arg0) {
        // Gives null in this stub, where the builder's gives the method the analysis method was
        // made from.
        return null;
    }
}
