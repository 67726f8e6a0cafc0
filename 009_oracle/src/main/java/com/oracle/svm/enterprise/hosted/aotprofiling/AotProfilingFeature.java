/*
 * When the pgo-instrument option is on, this feature prepares the image to record profiles for
 * profile-guided optimization. Turning the option on forces several other compiler options, and
 * isInConfiguration then checks that the user did not override them. afterRegistration creates one
 * shared support object and a node factory. beforeAnalysis uses these to create one placeholder
 * profiling point of each kind and to register the counters and helper methods. afterAnalysis
 * resets the counters and points, and beforeCompilation installs the monitors profile at its final
 * slot. If ProfilesUse is set but collection is off, the feature is still included, but every hook
 * returns without doing anything.
 */
package com.oracle.svm.enterprise.hosted.aotprofiling;

import com.oracle.graal.enterprise.instrumentation.InstrumentationNodeFactory;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport;
import com.oracle.svm.core.ImageProfiles;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.hub.DynamicHubSupport;
import com.oracle.svm.core.jdk.RuntimeFeature;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.PriorityInliningOptions;
import com.oracle.svm.enterprise.hosted.pgo.PGOFeature;
import com.oracle.svm.enterprise.runtime.profiling.AOTInstrumentationSupport;
import com.oracle.svm.enterprise.runtime.profiling.InstrumentedImageProfiles;
import com.oracle.svm.enterprise.runtime.profiling.paths.PathProfilingFeature;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.c.CGlobalDataFeature;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.options.OptionKey;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public class AotProfilingFeature implements InternalFeature {

    /**
     * Holds the hosted option that turns on profile collection. On the command line it is exposed
     * under the API name pgo-instrument.
     */
    public static class Options {

        /**
         * Setting this option to true also updates four other options in the same map. Setting it
         * to false changes nothing, so values forced by an earlier true update stay in place.
         */
        @APIOption(name = "pgo-instrument")//
        public static final HostedOptionKey<Boolean> ProfilesCollect = new HostedOptionKey<Boolean>(false) {
            // Turns on exit handlers, node source position tracking and priority inlining, and
            // turns off trivial inlining. This happens only when the new value is true.
            protected void applyProfileOptions(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    SubstrateOptions.InstallExitHandlers.update(values, true);
                    GraalOptions.TrackNodeSourcePosition.update(values, true);
                    SubstrateOptions.AOTTrivialInline.update(values, false);
                    PriorityInliningOptions.AOTPriorityInline.update(values, true);
                }
            }

            // Runs on every update of the option, so the dependent options are adjusted as soon as
            // the option is set.
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                applyProfileOptions(values, (Boolean) oldValue, (Boolean) newValue);
            }
        };
    }

    /**
     * Assigned only in afterRegistration, and only when collection is on. beforeAnalysis reads it
     * under the same option check, so it is never used while null.
     */
    private ProfilingNodeFactory nodeFactory;

    /**
     * The profiling counters are C global data, so CGlobalDataFeature must be present for
     * registerAsAccessedOrGet to work.
     */
    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        return Arrays.asList(CGlobalDataFeature.class, RuntimeFeature.class);
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        // The profiling foreign calls are registered only for instrumented builds.
        if (Options.ProfilesCollect.getValue()) {
            foreignCalls.register(AOTInstrumentationSupport.FOREIGN_CALLS);
        }
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        if (Options.ProfilesCollect.getValue()) {
            // A later explicit setting can undo the values that pgo-instrument forced. Each
            // guarantee reports the conflicting argument, written with its '-' or '+' prefix, next
            // to pgo-instrument.
            UserError.guarantee(GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton()), "%s is incompatible with %s",
                            SubstrateOptionsParser.commandArgument(GraalOptions.TrackNodeSourcePosition, "-"),
                            SubstrateOptionsParser.commandArgument(Options.ProfilesCollect, "+"));
            UserError.guarantee(!SubstrateOptions.AOTTrivialInline.getValue(HostedOptionValues.singleton()), "%s is incompatible with %s",
                            SubstrateOptionsParser.commandArgument(SubstrateOptions.AOTTrivialInline, "+"),
                            SubstrateOptionsParser.commandArgument(Options.ProfilesCollect, "+"));
        }
        // The feature is also active in builds that only use profiles (ProfilesUse has been set).
        return Options.ProfilesCollect.getValue() || PGOFeature.PgoProfileOptions.ProfilesUse.hasBeenSet();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        if (Options.ProfilesCollect.getValue()) {
            // One support object is registered under both InstrumentationSupport and
            // AOTInstrumentationSupport. The factory is likewise registered under both of its
            // keys, so lookups through either class share the same state.
            AOTInstrumentationSupport profilingSupport = new AOTInstrumentationSupport();
            nodeFactory = new ProfilingNodeFactory(profilingSupport);
            ImageSingletons.add(InstrumentationSupport.class, profilingSupport);
            ImageSingletons.add(AOTInstrumentationSupport.class, profilingSupport);
            ImageSingletons.add(InstrumentationNodeFactory.class, nodeFactory);
            ImageSingletons.add(ProfilingNodeFactory.class, nodeFactory);
        }
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        if (Options.ProfilesCollect.getValue()) {
            // The real slot is the maximum type ID, which is not known before analysis, so slot 0
            // is installed here. beforeCompilation installs the real slot.
            installMonitorsProfile(0);

            /* Positions in the methods of Object serve as placeholders for the profiling points. */
            ResolvedJavaMethod m1 = ((FeatureImpl.BeforeAnalysisAccessImpl) access).getMetaAccess().lookupJavaType(Object.class).getDeclaredMethods()[0];
            // The position has no caller and bci 0. This line and the three point creations below
            // require Object to declare at least four methods (indices 0 to 3), or the array
            // access throws.
            NodeSourcePosition p1 = new NodeSourcePosition(null, m1, 0);
            nodeFactory.createCounterPoint(p1);
            ResolvedJavaMethod m2 = ((FeatureImpl.BeforeAnalysisAccessImpl) access).getMetaAccess().lookupJavaType(Object.class).getDeclaredMethods()[1];
            NodeSourcePosition p2 = new NodeSourcePosition(null, m2, 0);
            // Creates a switch point with the key arrays {0, 1} and {0, 1}.
            nodeFactory.createSwitchPoint(p2, new int[]{0, 1}, new int[]{0, 1});
            ResolvedJavaMethod m3 = ((FeatureImpl.BeforeAnalysisAccessImpl) access).getMetaAccess().lookupJavaType(Object.class).getDeclaredMethods()[2];
            NodeSourcePosition p3 = new NodeSourcePosition(null, m3, 0);
            nodeFactory.createTypePoint(p3, new ResolvedJavaType[0]);

            // Marks the counter data as accessed so it is laid out in the image.
            CGlobalDataFeature.singleton().registerAsAccessedOrGet(AOTInstrumentationSupport.instance().getProfilingCounters());

            // The path-profiling counters and the path-profiling analysis hook are used only when
            // PGOPathProfile is on.
            if (PathProfilingFeature.Options.PGOPathProfile.getValue()) {
                CGlobalDataFeature.singleton().registerAsAccessedOrGet(AOTInstrumentationSupport.instance().getPathProfilingCounters());
                AOTInstrumentationSupport.instance().getPathProfiling().beforeAnalysis();
            }

            InstrumentedImageProfiles imageProfiles = new InstrumentedImageProfiles();
            // From here on, lookups of ImageProfiles return the instrumented implementation.
            ImageSingletons.add(ImageProfiles.class, imageProfiles);

            ResolvedJavaMethod namedProfiler = ((FeatureImpl.BeforeAnalysisAccessImpl) access).getMetaAccess().lookupJavaType(Object.class).getDeclaredMethods()[3];
            NodeSourcePosition p5 = new NodeSourcePosition(null, namedProfiler, 0);
            nodeFactory.createInvocationPoint(p5);

            // Registers profileVirtualCallReceiver(Object, int) and profileMonitorEnter(Object) as
            // compiled methods. If either is missing, the stack trace is printed and the build
            // continues without registering the remaining method.
            try {
                Method profileVirtualCallReceiver = AOTInstrumentationSupport.class.getDeclaredMethod("profileVirtualCallReceiver", java.lang.Object.class, int.class);
                ((FeatureImpl.BeforeAnalysisAccessImpl) access).registerAsCompiled(profileVirtualCallReceiver);
                Method profileMonitorEnter = AOTInstrumentationSupport.class.getDeclaredMethod("profileMonitorEnter", java.lang.Object.class);
                ((FeatureImpl.BeforeAnalysisAccessImpl) access).registerAsCompiled(profileMonitorEnter);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            // Single-threaded builds only get a warning, because signal-triggered profile dumping
            // is unavailable to them.
            if (!SubstrateOptions.MultiThreaded.getValue()) {
                ((FeatureImpl.BeforeAnalysisAccessImpl) access).getHostVM().warn("Single-threaded VM cannot use signals to trigger profile dumping.");
            }
        }
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        if (Options.ProfilesCollect.getValue()) {
            AOTInstrumentationSupport support = AOTInstrumentationSupport.instance();
            // Resets the counters and instrumentation points accumulated so far, before
            // compilation creates the final points.
            support.resetCounters();
            support.resetInstrumentationPoints();

            // Path profiling gets its own after-analysis step, under the same option that guarded
            // its beforeAnalysis call.
            if (PathProfilingFeature.Options.PGOPathProfile.getValue()) {
                support.getPathProfiling().afterAnalysis();
            }
        }
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess c) {
        if (Options.ProfilesCollect.getValue()) {
            DynamicHubSupport hubSupport = ImageSingletons.lookup(DynamicHubSupport.class);
            // The slot equals the largest type ID. For example, if getMaxTypeId() returns 4200,
            // the monitors point is created with slot 4200.
            final int monitorsSlot = hubSupport.getMaxTypeId();
            assert monitorsSlot > 0 : "Max type ID should be positive.";

            installMonitorsProfile(monitorsSlot);
        }
    }

    /**
     * Must run after afterRegistration, because it looks up the InstrumentationSupport singleton
     * that afterRegistration adds.
     */
    private static void installMonitorsProfile(int monitorsSlot) {
        InstrumentationSupport.MonitorsProfilingPoint monitorsPoint = new InstrumentationSupport.MonitorsProfilingPoint(monitorsSlot);
        // The new point's offset must be 0, because
        // AOTInstrumentationSupport.getMonitorsCountersOffset relies on that. If it is not 0, the
        // build stops with a VM error.
        VMError.guarantee(monitorsPoint.offset == 0, "assumed in AOTInstrumentationSupport.getMonitorsCountersOffset");

        // The assertion expects setMonitorsProfile to report success (true) on each call.
        boolean monitorsProfileSet = ImageSingletons.lookup(InstrumentationSupport.class).setMonitorsProfile(monitorsPoint);
        assert monitorsProfileSet : "The monitors profile should have not been set.";
    }
}
