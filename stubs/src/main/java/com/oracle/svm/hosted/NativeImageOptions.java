// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import com.oracle.svm.core.option.HostedOptionKey;

/** Options of the builder's hosted side. */
public class NativeImageOptions {
    /** Whether elements the image does not support fail when reached at run time, not at build time. */
    public static final HostedOptionKey<Boolean> ReportUnsupportedElementsAtRuntime = new HostedOptionKey<>(false);
}
