// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c;

import com.oracle.svm.hosted.c.info.ElementInfo;

import java.util.HashMap;
import java.util.Map;

import jdk.vm.ci.meta.ResolvedJavaType;

/** What the builder knows of the C types that the image's Java types describe. */
public class NativeLibraries {
    /**
     * Nothing fills this map here, so every lookup gives null.
     */
    private final Map<ResolvedJavaType, ElementInfo> elementInfos = new HashMap<>();

    /** The C information of the type, or null when it describes no C type. */
    public ElementInfo findElementInfo(ResolvedJavaType type) {
        return elementInfos.get(type);
    }
}
