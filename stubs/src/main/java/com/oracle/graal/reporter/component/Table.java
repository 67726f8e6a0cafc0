// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.component;

import com.oracle.graal.reporter.data.TableData;

/** Shows its data in a report section. */
public class Table extends Component {
    private final TableData data;

    public Table(TableData data) {
        this.data = data;
    }
}
