// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

import com.oracle.svm.core.code.FactoryMethodMarker;
import jdk.vm.ci.meta.ResolvedJavaType;

public class AnnotationUtil {

    public static boolean isAnnotationPresent(Object arg0, Class arg1) {
        return false;
    }
}
