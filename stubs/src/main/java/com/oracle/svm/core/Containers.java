// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import com.oracle.svm.core.option.RuntimeOptionKey;

/** The image's view of the container it runs in. */
public class Containers {
    public static class Options {
        /** Whether the image reads the limits of its container. */
        public static final RuntimeOptionKey<Boolean> UseContainerSupport = new RuntimeOptionKey<>(true);
    }
}
