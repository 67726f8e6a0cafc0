// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.duplication.phases.simulation;

public class DuplicationOptions {
    /** How much the code may grow by duplication, as a factor of the plain budget. */
    public static final jdk.graal.compiler.options.OptionKey<Double> DuplicationBudgetFactor = new jdk.graal.compiler.options.OptionKey<>(1.0);
}
