// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import com.oracle.svm.hosted.image.AbstractImage;
import java.lang.reflect.Method;

public class CEntryPointData {
    public static CEntryPointData create(Method arg0, AbstractImage.NativeImageKind arg1) { return null; }
}
