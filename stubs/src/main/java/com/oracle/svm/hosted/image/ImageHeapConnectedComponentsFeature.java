// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

public class ImageHeapConnectedComponentsFeature {

    public static class Options {
        public static final jdk.graal.compiler.options.OptionKey<Boolean> PrintImageHeapConnectedComponents = new jdk.graal.compiler.options.OptionKey<>(true);
    }
}
