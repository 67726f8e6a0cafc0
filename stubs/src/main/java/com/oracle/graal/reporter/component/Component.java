// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter.component;

import java.io.IOException;

/** A part of a report section: a table, or a chart, which the plain page shows as the table of its values. */
public abstract class Component {
    /** The data of a component, which shows itself as plain HTML. */
    protected interface HtmlSource {
        String toHtml() throws IOException;
    }

    private final HtmlSource data;

    protected Component(HtmlSource data) {
        this.data = data;
    }

    /** The component as plain HTML. */
    public String toHtml() throws IOException {
        return data.toHtml();
    }
}
