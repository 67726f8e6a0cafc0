// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter.component;

import com.oracle.graal.reporter.data.HorizontalStackedBarChartData;

/** A bar of the shares of a whole. */
public class HorizontalStackedBarChart extends Component {
    public HorizontalStackedBarChart(HorizontalStackedBarChartData data) {
        super(data::toHtml);
    }
}
