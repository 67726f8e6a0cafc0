// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

import com.oracle.svm.core.jdk.strings.ImageInternedStrings;
import com.oracle.svm.hosted.image.ImageHeapReasonSupport;

public class ClassUtil {

    /**
     * Gives null in this stub, where the builder's gives the class name without its package.
     */
    public static Object getUnqualifiedName(Class<ImageInternedStrings> arg0) {
        return null;
    }

    public static Object getUnqualifiedName(Object arg0) {
        return null;
    }
}
