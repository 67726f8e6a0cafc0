/*
 * Turns on PGO instrumentation for an image build when the pgo-instrument option is set; otherwise
 * its hooks stay idle. Setting the option adjusts related defaults. isInConfiguration rejects
 * conflicting values and includes the feature when collecting or when ProfilesUse is set. The
 * hooks rely on their order: afterRegistration creates the shared PgoInstrumentationSupport and
 * node factory as image singletons, and beforeAnalysis seeds profiling points and registers
 * counter globals and helper methods. afterAnalysis then resets counters and points, and
 * beforeCompilation reinstalls the monitors profile sized by the final type count.
 */
package com.oracle.svm.enterprise.hosted.aotprofiling;

import static com.oracle.svm.core.SubstrateOptions.AOTTrivialInline;
import static com.oracle.svm.core.SubstrateOptions.InstallExitHandlers;
import static com.oracle.svm.core.option.SubstrateOptionsParser.commandArgument;
import static com.oracle.svm.enterprise.hosted.aotprofiling.ProfilingFeature.ProfilingOptions.ProfilesCollect;
import static jdk.graal.compiler.core.common.GraalOptions.TrackNodeSourcePosition;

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
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.pgocounters.PgoInstrumentationSupport;
import com.oracle.svm.enterprise.pgocounters.ImageProfilesImpl;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.hosted.pgo.PGOFeature.PgoProfileOptions;
import com.oracle.svm.enterprise.pgo.counters.profiles.PathProfilePhase.PgoPathOptions;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.c.CGlobalDataFeature;
import com.oracle.graal.enterprise.instrumentation.InstrumentationNodeFactory;

import java.util.Arrays;
import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.options.OptionKey;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public class ProfilingFeature implements InternalFeature {

    /**
     * Set only in afterRegistration when collecting; beforeAnalysis dereferences it, so it must
     * run after that hook.
     */
    private ProfilingNodeFactory nodeFactory;

    public static class ProfilingOptions {
        @APIOption(name = "pgo-instrument") //
        public static final HostedOptionKey<Boolean> ProfilesCollect = new HostedOptionKey<Boolean>(false) {

            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // Runs whenever the option value changes, so its dependent defaults are written
                // into the same option map.
                applyProfilingDefaults(values, oldValue, newValue);
            }

            protected void applyProfilingDefaults(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // Only switching profiling on changes other options; turning it off leaves them as
                // they are.
                if (newValue) {
                    InstallExitHandlers.update(values, true);
                    TrackNodeSourcePosition.update(values, true);
                    AOTTrivialInline.update(values, false);
                    DebugOptions.AOTPriorityInline.update(values, true);
                }
            }
        };
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // CGlobalDataFeature must be present because counter buffers are registered through its
        // singleton.
        return Arrays.asList(CGlobalDataFeature.class, RuntimeFeature.class);
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        if (ProfilesCollect.getValue()) {
            // The profiling foreign call descriptors are registered only when collecting.
            foreignCalls.register(PgoInstrumentationSupport.profilingDescriptors);
        }
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        if (ProfilesCollect.getValue()) {
            // The defaults set by the option can be overridden afterwards. These checks report a
            // user error when node source positions are disabled, or trivial inlining is enabled,
            // together with profile collection.
            UserError.guarantee(TrackNodeSourcePosition.getValue(HostedOptionValues.singleton()), "%s is incompatible with %s",
                            commandArgument(TrackNodeSourcePosition, "-"), commandArgument(ProfilesCollect, "+"));
            UserError.guarantee(!AOTTrivialInline.getValue(HostedOptionValues.singleton()), "%s is incompatible with %s",
                            commandArgument(AOTTrivialInline, "+"), commandArgument(ProfilesCollect, "+"));
        }
        // With only ProfilesUse set, the feature is included, but every hook guarded by
        // ProfilesCollect then does nothing.
        return ProfilesCollect.getValue() || PgoProfileOptions.ProfilesUse.hasBeenSet();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        if (ProfilesCollect.getValue()) {
            // One support object is registered under both InstrumentationSupport and
            // PgoInstrumentationSupport, and one factory under both factory keys. Lookups through
            // either key therefore share the same state.
            PgoInstrumentationSupport profilingSupport = new PgoInstrumentationSupport();
            // @formatter:off
            nodeFactory = new ProfilingNodeFactory(profilingSupport);
            ImageSingletons.add(InstrumentationSupport.class, profilingSupport);
            ImageSingletons.add(PgoInstrumentationSupport.class, profilingSupport);
            ImageSingletons.add(InstrumentationNodeFactory.class, nodeFactory);
            ImageSingletons.add(ProfilingNodeFactory.class, nodeFactory);
            // @formatter:on
        }
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        if (ProfilesCollect.getValue()) {
            // The number of types is not known yet; the monitors profile is installed again
            // with the final size in beforeCompilation.
            installMonitorsProfile(0);
            // Seed the node factory with positions taken from Object's declared methods.
            // @formatter:off
            nodeFactory.registerProfilingPoint(
                    new NodeSourcePosition(null, ((FeatureImpl.BeforeAnalysisAccessImpl)access).getMetaAccess().lookupJavaType(Object.class).getDeclaredMethods()[0], 0));
            // Each seed point names a different entry of Object's declared methods at bci 0, so
            // Object must declare at least four methods. The indexed point takes two index arrays,
            // and the type point takes an empty type list.
            nodeFactory.registerIndexedProfilingPoint(
                    new NodeSourcePosition(null, ((FeatureImpl.BeforeAnalysisAccessImpl)access).getMetaAccess().lookupJavaType(Object.class).getDeclaredMethods()[1], 0), new int[]{0, 1}, new int[]{0, 1});
            nodeFactory.registerTypeProfilingPoint(
                    new NodeSourcePosition(null, ((FeatureImpl.BeforeAnalysisAccessImpl)access).getMetaAccess().lookupJavaType(Object.class).getDeclaredMethods()[2], 0),
                    new ResolvedJavaType[0]);
            // @formatter:on
            CGlobalDataFeature.singleton().registerAsAccessedOrGet(PgoInstrumentationSupport.instance().getProfilingCounters());
            // Path profiling counters and the path profiler's analysis hook are used only when
            // PGOPathProfile is also on.
            if (PgoPathOptions.PGOPathProfile.getValue()) {
                CGlobalDataFeature.singleton().registerAsAccessedOrGet(PgoInstrumentationSupport.instance().getPathProfilingCounters());
                PgoInstrumentationSupport.instance().getPathProfiler().onBeforeAnalysis();
            }
            // Add our own image profile implementation object.
            final ImageProfiles imageProfiles = new ImageProfilesImpl();
            ImageSingletons.add(ImageProfiles.class, imageProfiles);
            nodeFactory.registerMethodProfilingPoint(new NodeSourcePosition(null, ((FeatureImpl.BeforeAnalysisAccessImpl)access).getMetaAccess().lookupJavaType(Object.class).getDeclaredMethods()[3], 0));
            // Registering the two helpers as compiled keeps the targets of the receiver and
            // monitor-enter foreign calls in the image. Their parameter types must match these
            // lookups, or getDeclaredMethod fails.
            try {
                ((FeatureImpl.BeforeAnalysisAccessImpl)access).registerAsCompiled(PgoInstrumentationSupport.class.getDeclaredMethod("profileVirtualCallReceiver", Object.class, int.class));
                ((FeatureImpl.BeforeAnalysisAccessImpl)access).registerAsCompiled(PgoInstrumentationSupport.class.getDeclaredMethod("profileMonitorEnter", Object.class));
            } catch (NoSuchMethodException e) {
                // A missing helper only prints the stack trace; the build goes on without that
                // registration.
                e.printStackTrace();
            }

            if (SubstrateOptions.MultiThreaded.getValue() == false) {
                ((FeatureImpl.BeforeAnalysisAccessImpl)access).getHostVM().warn("Single-threaded VM cannot use signals to trigger profile dumping.");
            }
        }
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        if (ProfilesCollect.getValue()) {
            PgoInstrumentationSupport profiler = PgoInstrumentationSupport.instance();
            // Counters and instrumentation points gathered up to the end of analysis are reset
            // before compilation.
            profiler.resetCounters();
            profiler.resetInstrumentationPoints();

            if (PgoPathOptions.PGOPathProfile.getValue()) {
                // The path profiler is told analysis has ended only when path profiling is
                // enabled, mirroring its beforeAnalysis call.
                profiler.getPathProfiler().onAfterAnalysis();
            }
        }
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        if (ProfilesCollect.getValue()) {
            // Install the monitors profile sized for the final number of types.
            final DynamicHubSupport dynamicHubSupport = ImageSingletons.lookup(DynamicHubSupport.class);
            // getMaxTypeId sizes the profile; the assertion catches an empty type set, which would
            // repeat the size-0 profile.
            final int generatedClasses = dynamicHubSupport.getMaxTypeId();
            assert generatedClasses > 0 : "Max type ID should be positive.";
            installMonitorsProfile(generatedClasses);
        }
    }

    /**
     * Installs the monitors profile for the given number of types.
     *
     * @param types number of types the profile is created for; 0 while the number of types is not
     *            yet known.
     */
    private static void installMonitorsProfile(int types) {
        // @formatter:off
        final InstrumentationSupport.MonitorsProfilingPoint monitorsProfilingPoint = new InstrumentationSupport.MonitorsProfilingPoint(types);
        // Code elsewhere reads the monitor counters at offset 0, so any other offset aborts the
        // build with a VM error.
        VMError.guarantee(monitorsProfilingPoint.offset == 0, "assumed in AOTInstrumentationSupport.getMonitorsCountersOffset");
        final boolean wasSet = ImageSingletons.lookup(InstrumentationSupport.class).setMonitorsProfile(monitorsProfilingPoint);
        // The setter's result is checked only when assertions are enabled; the call itself always
        // runs because it sits outside the assert.
        assert wasSet : "The monitors profile should have not been set.";
        // @formatter:on
    }
}
