// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.duplication.phases.simulation;

public class DuplicationSimulationOptions {
    public static class DuplicationBudgetFactor {
    }
}
