// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.instrumentation;

import java.util.ArrayList;
import java.util.List;

import com.oracle.graal.enterprise.counters.ProfilingCounters;
import com.oracle.graal.enterprise.counters.ProfilingCountersFactory;

import jdk.graal.compiler.debug.DebugContext;

/**
 * The path profiling of an image: the counters of its paths, the path profile read back from
 * them, and the report on both.
 */
public abstract class AbstractPathProfilingRegistry {
    protected final boolean useCpuLocalCounters;
    protected final int maxTotalCounters;
    protected final String dumpFile;
    protected final int maxCpuLocalsPerCounter;
    protected final ProfilingContext profilingContext;
    protected final ProfileData profileData;

    protected AbstractPathProfilingRegistry(boolean useCpuLocalCounters, int maxTotalCounters, String dumpFile, int maxCpuLocalsPerCounter) {
        this.useCpuLocalCounters = useCpuLocalCounters;
        this.maxTotalCounters = maxTotalCounters;
        this.dumpFile = dumpFile;
        this.maxCpuLocalsPerCounter = maxCpuLocalsPerCounter;
        this.profilingContext = new ProfilingContext(createFactory().createCounters(maxTotalCounters, 0L));
        this.profileData = new ProfileData();
    }

    protected abstract ProfilingCountersFactory<Long> createFactory();

    public abstract void initialize();

    /** Writes the counters rebuilt from the path profile over the counted ones. */
    public abstract void restoreCounters(DebugContext debug);

    public abstract String generateReport();

    public EventReader getEventReader() {
        return new EventReader(this);
    }

    /** The counters and the path profile of the image. */
    public static final class ProfilingContext {
        private final ProfilingCounters<Long> counters;
        private final PathProfile pathProfile = new PathProfile();

        ProfilingContext(ProfilingCounters<Long> counters) {
            this.counters = counters;
        }

        public ProfilingCounters<Long> getCounters() {
            return counters;
        }

        public PathProfile getPathProfile() {
            return pathProfile;
        }
    }

    /** The paths taken, each with how often. */
    public static final class PathProfile {
        final List<ProfileEvent> events = new ArrayList<>();

        public synchronized String dump() {
            StringBuilder sb = new StringBuilder("Path profile: ").append(events.size()).append(" paths").append(System.lineSeparator());
            for (ProfileEvent e : events) {
                sb.append(e.getChecksum()).append(' ').append(e.getPath()).append(' ').append(e.getCount()).append(System.lineSeparator());
            }
            return sb.toString();
        }
    }

    /** The graphs whose paths are counted, by checksum. */
    public static final class ProfileData {
    }

    /** A path of the graph with this checksum, taken count times. */
    public static final class ProfileEvent {
        private final long checksum;
        private final long path;
        private final long count;

        public ProfileEvent(long checksum, long path, long count) {
            this.checksum = checksum;
            this.path = path;
            this.count = count;
        }

        public long getChecksum() {
            return checksum;
        }

        public long getPath() {
            return path;
        }

        public long getCount() {
            return count;
        }
    }

    /** Reads the paths of a registry's profile. */
    public static final class EventReader {
        private final AbstractPathProfilingRegistry registry;

        public EventReader(AbstractPathProfilingRegistry registry) {
            this.registry = registry;
        }

        public List<ProfileEvent> readEvents() {
            PathProfile profile = registry.profilingContext.getPathProfile();
            synchronized (profile) {
                return new ArrayList<>(profile.events);
            }
        }
    }
}
