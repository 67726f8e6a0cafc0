// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.data;

public class BreakdownData {

    public static class BreakdownType {
    }

    public static class ExpertBreakdownType {
    }
}
