// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter.component;

import com.oracle.graal.reporter.data.BreakdownData;

/** A breakdown of a whole into its parts, by several measures. */
public class Breakdown extends Component {
    public Breakdown(BreakdownData data) {
        super(data::toHtml);
    }
}
