// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter.component;

import com.oracle.graal.reporter.data.TableData;

/** A table. */
public class Table extends Component {
    public Table(TableData data) {
        super(data::toHtml);
    }
}
