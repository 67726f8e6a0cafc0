// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.singletons;

public class MultiLayeredImageSingleton {

    /** The singleton of the class that the layer of the given number installed; with one layer, the one installed. */
    public static <T> T getForLayer(Class<T> arg0, int arg1) {
        return org.graalvm.nativeimage.ImageSingletons.lookup(arg0);
    }
}
