// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.results;

public class StaticAnalysisResults {
    public static class BytecodeEntry {
    }
}
