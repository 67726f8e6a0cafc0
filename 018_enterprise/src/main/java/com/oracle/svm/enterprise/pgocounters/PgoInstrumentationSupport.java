/*
 * The image singleton behind PGO instrumentation. It owns a native buffer of countersSize() longs
 * in the aot-profiling data section, the type and method entry lists, and an optional
 * path-profiling registry. At run time, two foreign-call targets update the buffer: one records
 * receiver types at virtual calls in small per-site tables, the other counts monitor entries per
 * type ID. It overrides InstrumentationSupport hooks for reading counters and for the steps before
 * a dump and after entry collection. shutdownHook and periodicDumpTask write the profile to the
 * configured file, and dumpLock keeps the two kinds of dump from overlapping.
 */
package com.oracle.svm.enterprise.pgocounters;

import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.annotate.ProfilingCallTarget;
import com.oracle.svm.enterprise.pgocounters.profiles.PathProfilingRegistry;
import com.oracle.svm.enterprise.pgo.counters.profiles.PathProfilePhase.PgoPathOptions;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.debug.DebugContext;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.word.LocationIdentity;

public final class PgoInstrumentationSupport extends InstrumentationSupport {
    private static final String profileFileSuffix = ".iprof";

    private static final String profilingSectionName = "aot-profiling";

    public static class Options {
        /**
         * The default dump file name is the word default plus the suffix above, giving
         * default.iprof.
         */
        static final String defaultDumpFile = "default" + PgoInstrumentationSupport.profileFileSuffix;
        static final RuntimeOptionKey<String> ProfilesDumpFile = new RuntimeOptionKey<>(defaultDumpFile);

        /**
         * The dump period is in seconds. -1 means no periodic dumps, and any other value of zero
         * or below ends the process in periodicDumpTask.
         */
        static final Integer defaultDumpPeriod = -1;
        static final RuntimeOptionKey<Integer> ProfileDumpPeriod = new RuntimeOptionKey<>(defaultDumpPeriod);
    }

    /**
     * Each counter is an 8-byte long, so 100 counters take 800 bytes. The size is passed as a
     * supplier rather than computed when this object is constructed.
     */
    private final CGlobalData<CLongPointer> profilingCounters = CGlobalDataFactory.createBytes(() -> countersSize() * 8, profilingSectionName);

    private final CGlobalData<CLongPointer> pathProfilingCounters;
    private final ArrayList<PGOProfiles.TypeEntry> typeEntryList = new ArrayList<>();
    private final ArrayList<PGOProfiles.MethodEntry> methodEntryList = new ArrayList<>();

    /**
     * Assigned only by periodicDumpTask for a positive period. The shutdown hook treats null as
     * having no periodic dumper to stop or lock against.
     */
    private ScheduledExecutorService periodicDumper;
    private final Lock dumpLock = new ReentrantLock();
    private final PathProfilingRegistry pathProfiler;

    public PgoInstrumentationSupport() {
        // The registry and its counter data exist only with PGOPathProfile. beforeDump and
        // afterEntryCollection use the registry only under the same option.
        if (PgoPathOptions.PGOPathProfile.getValue()) {
            this.pathProfiler = new PathProfilingRegistry();
            this.pathProfilingCounters = this.pathProfiler.getCounterData();
        } else {
            this.pathProfiler = null;
            this.pathProfilingCounters = null;
        }
    }

    /**
     * Folded into a constant at build time, so compiled code carries the singleton without an
     * ImageSingletons lookup at run time.
     */
    @Fold
    public static PgoInstrumentationSupport instance() {
        return ImageSingletons.lookup(PgoInstrumentationSupport.class);
    }

    @Fold
    public CGlobalData<CLongPointer> getProfilingCounters() {
        return profilingCounters;
    }

    @Fold
    public static CGlobalData<CLongPointer> counters() {
        return instance().getProfilingCounters();
    }

    @Fold
    public CGlobalData<CLongPointer> getPathProfilingCounters() {
        return pathProfilingCounters;
    }

    public PathProfilingRegistry getPathProfiler() {
        return pathProfiler;
    }

    @Override
    protected long readCounters(int index) {
        // The index counts longs, not bytes.
        return counters().get().read(index);
    }

    @Override
    protected void beforeDump() {
        boolean pgoCounters = PgoPathOptions.PGOPathProfile.getValue();
        boolean verifyPgoPathCounters = PgoPathOptions.PGOPathProfileVerify.getValue();
        // Path counters are restored before a normal dump. In verify mode this step is skipped,
        // and afterEntryCollection logs a report instead.
        if (pgoCounters && !verifyPgoPathCounters) {
            this.pathProfiler.restoreCounters(DebugContext.forCurrentThread());
        }

    }

    @Override
    protected void afterEntryCollection() {
        boolean pgoCounters = PgoPathOptions.PGOPathProfile.getValue();
        boolean verifyPgoPathCounters = PgoPathOptions.PGOPathProfileVerify.getValue();
        if (pgoCounters && verifyPgoPathCounters) {
            String report = this.pathProfiler.generateReport();
            DebugContext.forCurrentThread().log(report);
        }
    }

    @Override
    public int getTypeID(ResolvedJavaType type) {
        // The type must be a HostedType; any other ResolvedJavaType fails the cast.
        return ((HostedType) type).getTypeID();
    }

    @Override
    public int getMethodID(ResolvedJavaMethod method) {
        // A hosted method is unwrapped to its analysis method, so both kinds of method yield the
        // same analysis ID.
        AnalysisMethod m = method instanceof AnalysisMethod ? (AnalysisMethod) method : ((HostedMethod) method).getWrapped();
        return m.getId();
    }

    public List<PGOProfiles.TypeEntry> typeEntries(boolean forDump) {
        return typeEntryList;
    }

    public List<PGOProfiles.MethodEntry> methodEntries(boolean forDump) {
        return methodEntryList;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void trimEntryLists() {
        typeEntryList.trimToSize();
        methodEntryList.trimToSize();
    }

    /**
     * The lock is taken before shutdownNow, so a periodic dump already running finishes first and
     * none can start during the final dump. The unlock in finally repeats the same null check, so
     * it releases only a lock that was actually taken.
     */
    public Runnable shutdownHook() {
        return () -> {
            try {
                if (periodicDumper != null) {
                    dumpLock.lock();
                    periodicDumper.shutdownNow();
                }
                // Halting happens only when the final dump returns a non-null string. A null
                // result lets shutdown continue normally.
                if (dumpDefaultProfile() != null) {
                    // System.exit would wait for the shutdown hooks, this one among them, and block for good.
                    Runtime.getRuntime().halt(-1);
                }
            } finally {
                if (periodicDumper != null) {
                    dumpLock.unlock();
                }
            }
        };
    }

    public Runnable periodicDumpTask() {
        return () -> {
            // The first periodic dump runs with no delay.
            long taskStartDelay = 0;
            Integer taskPeriod = Options.ProfileDumpPeriod.getValue();
            if (taskPeriod == -1) {
                // no periodic dumps by default
                return;
            } else if (taskPeriod <= 0) {
                // A zero or negative period other than -1 prints this message and ends the process
                // with status -1.
                System.err.println("PGO capture period length should be greater than zero. Will not schedule periodic capture");
                System.exit(-1);
                return;
            }
            // A single thread means dumps never run concurrently with each other. Being a daemon,
            // it does not keep the VM alive.
            periodicDumper = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread newThread = new Thread(r);
                    newThread.setDaemon(true);
                    newThread.setName("PGOPeriodicDumper");
                    return newThread;
                }
            });
            // Dumps run at a fixed rate, so a period of 30 dumps at 0, 30, 60 seconds and so on.
            // Each run holds dumpLock so it cannot interleave with the shutdown dump.
            periodicDumper.scheduleAtFixedRate(() -> {
                try {
                    dumpLock.lock();
                    dumpDefaultProfile();
                } finally {
                    dumpLock.unlock();
                }
            }, taskStartDelay, taskPeriod, TimeUnit.SECONDS);
        };

    }

    /**
     * The descriptors are looked up by name, so these strings must match the static methods below.
     * The empty LocationIdentity array declares no killed memory locations.
     */
    public static final SubstrateForeignCallDescriptor virtualCallReceiverDescriptor = SnippetRuntime.findForeignCall(PgoInstrumentationSupport.class,
                    "profileVirtualCallReceiver", false, new LocationIdentity[0]);
    public static final SubstrateForeignCallDescriptor monitorEnterDescriptor = SnippetRuntime.findForeignCall(PgoInstrumentationSupport.class,
                    "profileMonitorEnter", false, new LocationIdentity[0]);

    /**
     * Both profiling foreign calls, gathered for code that needs the whole set.
     */
    public static final SubstrateForeignCallDescriptor[] profilingDescriptors = new SubstrateForeignCallDescriptor[]{
                    virtualCallReceiverDescriptor,
                    monitorEnterDescriptor
    };

    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @ProfilingCallTarget
    @SuppressWarnings("unused")
    static void profileVirtualCallReceiver(Object obj, int startPos) {
        int offset = 0;
        int typeId = DynamicHub.fromClass(obj.getClass()).getTypeID();
        for (; offset < 8; offset++) {
            if (counters().get().read(startPos + offset) == typeId) {
                break;
            } else if (counters().get().read(startPos + offset) == 0L) {
                break;
            }
        }
        if (offset == 8) {
            return;
        } else {
            // An empty slot is claimed for this type before its count is bumped.
            if (counters().get().read(startPos + offset) == 0L) {
                counters().get().write(startPos + offset, typeId);
            }

            long count = counters().get().read(startPos + 8 + offset);
            counters().get().write(startPos + 8 + offset, count + 1);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @ProfilingCallTarget
    @SuppressWarnings("unused")
    static void profileMonitorEnter(Object obj) {
        // The counter index is the offset plus the receiver's type ID. Because the offset is 0,
        // type ID 57 increments counter 57.
        int start = getMonitorsCountersOffset();
        int typeId = DynamicHub.fromClass(obj.getClass()).getTypeID();
        CLongPointer data = counters().get();
        data.write(start + typeId, data.read(start + typeId) + 1);
    }

    @Fold
    static int getMonitorsCountersOffset() {

        int offset = instance().getMonitorsProfile().offset;
        // The offset is folded during both static analysis and compilation, so it must not change
        // between them. A non-zero value fails the build here.
        VMError.guarantee(offset == 0, "Value must be the same during static analysis and AOT compilation, and 0 is the only value we can keep stable");
        return offset;
    }

    private String dumpDefaultProfile() {
        // A relative option value resolves against the current working directory. The default is
        // default.iprof there.
        return dumpToFile(Paths.get(Options.ProfilesDumpFile.getValue()).toAbsolutePath());
    }
}
