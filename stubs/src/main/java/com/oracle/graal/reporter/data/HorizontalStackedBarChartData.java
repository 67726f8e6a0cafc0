// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.data;

import java.util.List;

public class HorizontalStackedBarChartData {
    public HorizontalStackedBarChartData(String arg0, String arg1, List arg2) {
    }


    public static class BarData {
        public BarData(double arg0, String arg1, Object arg2) {
        }

        public BarData(double arg0, String arg1, String arg2, String arg3, int arg4) {
        }

    }
}
