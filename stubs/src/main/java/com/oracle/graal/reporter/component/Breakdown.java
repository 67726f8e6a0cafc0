// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.component;

import com.oracle.graal.reporter.data.BreakdownData;

/** Shows its data in a report section. */
public class Breakdown extends Component {
    private final BreakdownData data;

    public Breakdown(BreakdownData data) {
        this.data = data;
    }
}
