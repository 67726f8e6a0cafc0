// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.pathspec;

import java.util.concurrent.ConcurrentHashMap;

import com.oracle.graal.phases.pathspec.collection.f;

/** The path-profiling phase that does not weigh paths by their frequency. */
public abstract class FrequencyAgnosticPathProfilingPhase extends DefaultPathProfilingPhase {
    private final f<Long> entryPoints;
    private final ConcurrentHashMap<Long, com.oracle.graal.phases.pathspec.d> blockNumberMappings;

    protected FrequencyAgnosticPathProfilingPhase(f<Long> entryPoints, ConcurrentHashMap<Long, com.oracle.graal.phases.pathspec.d> blockNumberMappings) {
        this.entryPoints = entryPoints;
        this.blockNumberMappings = blockNumberMappings;
    }
}
