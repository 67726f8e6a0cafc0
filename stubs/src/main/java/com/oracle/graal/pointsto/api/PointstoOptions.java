// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.api;

import jdk.graal.compiler.options.OptionKey;

public class PointstoOptions {
    /** Whether the analysis records the chain of accesses that made an element reachable. */
    public static final OptionKey<Boolean> TrackAccessChain = new OptionKey<>(false);
    /** Whether the analysis records the input flows of each type flow. */
    public static final OptionKey<Boolean> TrackInputFlows = new OptionKey<>(false);
}
