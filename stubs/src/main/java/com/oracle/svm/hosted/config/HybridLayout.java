// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.config;

import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedField;

public class HybridLayout<T> {
    public static Object getTypeIDSlotsFieldOffset(ObjectLayout arg0) { return null; }
}
