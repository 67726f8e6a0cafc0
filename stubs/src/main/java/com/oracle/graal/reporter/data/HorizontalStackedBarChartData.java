// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.data;

public class HorizontalStackedBarChartData {

    public static class BarData {
    }
}
