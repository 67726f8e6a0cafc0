/*
 * Option keys for points-to inspection, each with its default value.
 */
package com.oracle.graal.pointsto.options;

import jdk.graal.compiler.options.OptionKey;

/**
 * The points-to inspection options; {@link PointsToOptions} describes them.
 */
public class PointsToOptionValues {

    /**
     * Off by default.
     */
    public static final OptionKey<Boolean> InspectGraphs = new OptionKey<>(false);

    /**
     * The in radius and out radius both default to zero.
     */
    public static final OptionKey<Integer> TypeFlowPrinterInRadius = new OptionKey<>(0);

    public static final OptionKey<Integer> TypeFlowPrinterOutRadius = new OptionKey<>(0);
}
