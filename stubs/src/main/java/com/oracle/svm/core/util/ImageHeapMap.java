// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

import org.graalvm.collections.EconomicMap;

/** A map filled while the image is built and read in the image. */
public final class ImageHeapMap {
    private ImageHeapMap() {
    }

    public static <K, V> EconomicMap<K, V> create() {
        return EconomicMap.create();
    }
}
