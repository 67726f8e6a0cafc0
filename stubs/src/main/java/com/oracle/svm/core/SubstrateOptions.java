// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import com.oracle.svm.core.option.HostedOptionKey;

/** The builder's own options. */
public class SubstrateOptions {
    public static final HostedOptionKey<Boolean> StaticExecutable = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> SharedLibrary = new HostedOptionKey<>(false);
}
