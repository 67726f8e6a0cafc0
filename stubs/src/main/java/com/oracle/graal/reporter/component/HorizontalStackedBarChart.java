// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.component;

import com.oracle.graal.reporter.data.HorizontalStackedBarChartData;

/** Shows its data in a report section. */
public class HorizontalStackedBarChart extends Component {
    private final HorizontalStackedBarChartData data;

    public HorizontalStackedBarChart(HorizontalStackedBarChartData data) {
        this.data = data;
    }
}
