// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.component;

import com.oracle.graal.reporter.data.SamplerOutputData;

/** Shows its data in a report section. */
public class SamplerOutput extends Component {
    private final SamplerOutputData data;

    public SamplerOutput(SamplerOutputData data) {
        this.data = data;
    }
}
