// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

public class ImageHeapConnectedComponentsFeature {

    public static class Options {
        public static final com.oracle.svm.core.option.HostedOptionKey<Boolean> PrintImageHeapConnectedComponents = new com.oracle.svm.core.option.HostedOptionKey<>(false);
    }
}
