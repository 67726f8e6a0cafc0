// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.nativeimage.c.type.WordPointer;

import com.oracle.graal.phases.pathspec.PathProfilingPhase;
import com.oracle.svm.core.c.CGlobalData;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.options.OptionValues;

/** The path profiling of the image's code; the obfuscated name is the compiler's. */
public abstract class f {
    /** One path profile: its path, its context and its count. */
    public static final class a {
        private final long pathId;
        private final long contextId;
        private final long count;

        public a(long pathId, long contextId, long count) {
            this.pathId = pathId;
            this.contextId = contextId;
            this.count = count;
        }

        public long h() {
            return pathId;
        }

        public long g() {
            return contextId;
        }

        public long i() {
            return count;
        }
    }

    /** Reads the path profiles that a run of the image recorded. */
    public static final class b {
        private final f owner;

        public b(f owner) {
            this.owner = owner;
        }

        /** The path profiles; they exist only in a built image. */
        public List<a> j() {
            throw new UnsupportedOperationException("path profiles exist only in a built image");
        }
    }

    protected final boolean enabled;
    protected final int maxPaths;
    protected final int phaseOption;
    protected final int slotCount;
    protected final com.oracle.graal.phases.pathspec.collection.f<Long> ai = new com.oracle.graal.phases.pathspec.collection.f<>();
    protected final ConcurrentHashMap<Long, com.oracle.graal.phases.pathspec.d> aj = new ConcurrentHashMap<>();

    protected f(boolean enabled, int maxPaths, int phaseOption, int slotCount) {
        this.enabled = enabled;
        this.maxPaths = maxPaths;
        this.phaseOption = phaseOption;
        this.slotCount = slotCount;
    }

    public abstract CGlobalData<WordPointer> jt();

    protected abstract com.oracle.graal.phases.pathspec.collection.e<Long> a(long idCtx);

    public abstract PathProfilingPhase a(OptionValues values);

    public abstract void ju();

    public abstract void jv();

    public abstract void a(DebugContext debug);

    public b b() {
        return new b(this);
    }

    /** The phase that instruments the paths of a graph. */
    public PathProfilingPhase createPhase(OptionValues values) {
        return a(values);
    }

    public CGlobalData<WordPointer> createPathProfilingData() {
        return jt();
    }

    public void initializeDefaults() {
        ju();
    }

    public void clearCaches() {
        jv();
    }

    public void replaceCounters(DebugContext debug) {
        a(debug);
    }
}
