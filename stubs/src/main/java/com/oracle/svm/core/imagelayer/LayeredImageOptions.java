// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.imagelayer;

public class LayeredImageOptions {

    public static class LayerUse {

        public static boolean hasBeenSet() {
            return false;
        }
    }
}
