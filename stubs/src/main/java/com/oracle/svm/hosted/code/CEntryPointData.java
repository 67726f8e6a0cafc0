// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import com.oracle.svm.hosted.image.AbstractImage;
import java.lang.reflect.Method;

/** How a method is entered from C: the method and the symbol it is exported under. */
public class CEntryPointData {
    private final Object method;
    private final String symbolName;

    private CEntryPointData(Object method, String symbolName) {
        this.method = method;
        this.symbolName = symbolName;
    }

    public static CEntryPointData create(Method arg0, AbstractImage.NativeImageKind arg1) {
        return new CEntryPointData(arg0, arg1.mainEntryPointName);
    }

    public static CEntryPointData create(Method method, String symbolName) {
        return new CEntryPointData(method, symbolName);
    }

    public static CEntryPointData create(jdk.vm.ci.meta.ResolvedJavaMethod method, String symbolName) {
        return new CEntryPointData(method, symbolName);
    }
}
