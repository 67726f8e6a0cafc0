// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.layeredimagesingleton;

import java.util.HashSet;
import java.util.Set;

/** The singletons that the layers an image is built on have installed already. */
public class LoadedLayeredImageSingletonInfo {
    private final Set<Class<?>> handled = new HashSet<>();

    public boolean handledDuringLoading(Class<?> key) {
        return handled.contains(key);
    }
}
