// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import org.graalvm.word.PointerBase;

/** Collects the pieces of data that the image's code uses. The builder has it in every build. */
@com.oracle.svm.core.feature.AutomaticallyRegisteredFeature
public class CGlobalDataFeature implements org.graalvm.nativeimage.hosted.Feature {
    private final Map<CGlobalData<?>, CGlobalDataInfo> map = new ConcurrentHashMap<>();

    public CGlobalDataFeature() {
        ImageSingletons.add(CGlobalDataFeature.class, this);
    }

    public static CGlobalDataFeature singleton() {
        return ImageSingletons.lookup(CGlobalDataFeature.class);
    }

    /** Registers the data as used, once, and hands back what is known of it. */
    public CGlobalDataInfo registerAsAccessedOrGet(CGlobalData<?> data) {
        return map.computeIfAbsent(data, CGlobalDataInfo::new);
    }
    /** Registers the data as used, under the symbol name it was made with. */
    public void registerWithGlobalSymbol(CGlobalData<?> data) {
        registerAsAccessedOrGet(data);
    }
}
