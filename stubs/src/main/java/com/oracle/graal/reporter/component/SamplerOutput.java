// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter.component;

import com.oracle.graal.reporter.data.SamplerOutputData;

/** The call trees a sampler recorded. */
public class SamplerOutput extends Component {
    public SamplerOutput(SamplerOutputData data) {
        super(data::toHtml);
    }
}
