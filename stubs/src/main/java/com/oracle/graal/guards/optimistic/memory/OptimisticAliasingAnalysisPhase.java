// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.guards.optimistic.memory;

public class OptimisticAliasingAnalysisPhase {
}
