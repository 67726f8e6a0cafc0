// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter.data;

import java.util.List;
import java.util.Map;

/** The sampled call trees of a build report, with the profiles they came from. */
public class SamplerOutputData {
    private final SamplingData data;
    private final String profiles;

    public SamplerOutputData(SamplingData data, String profiles) {
        this.data = data;
        this.profiles = profiles;
    }

    /** The trees, one per sampled entry point. */
    public record SamplingData(List<SamplingNode> entryPoints) {
    }

    /** A node of a sampled call tree: its method, counts, how it was compiled, and its callees by call site. */
    public record SamplingNode(String compilationRoot, String method, long selfCount, long totalCount, State state, Map<Integer, List<SamplingNode>> children) {
        public enum State {
            HOT_ROOT,
            COLD_ROOT,
            INLINED,
            COLD
        }
    }
}
