/*
 * A build feature that is included only when isSamplingActive holds, and that sets up
 * sampling-based profiling in the image. It requires PGOFeature. During setup it registers the
 * call-stack method data, the method-info singleton and a ProfilingJFRSampler. Before analysis it
 * installs a safepoint sampler that serves both as the ProfilingSampler singleton and as a thread
 * listener. The inclusion test requires profiling to be enabled and sampling collection to be
 * explicitly true. It also rules out deoptimization support, a libgraal build, the Substrate
 * Truffle runtime and the LLVM backend.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.deopt.DeoptimizationSupport;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.sampler.CallStackFrameMethodData;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.core.sampler.ProfilingSampler;
import com.oracle.svm.core.sampler.SafepointProfilingSampler;
import com.oracle.svm.core.thread.ThreadListener;
import com.oracle.svm.core.thread.ThreadListenerSupport;
import com.oracle.svm.enterprise.hosted.pgo.PgoCallStackFrameMethodData;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;

import java.util.List;

import jdk.graal.compiler.api.replacements.Fold;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class ProfilingFeature implements InternalFeature {

    /**
     * Re-exposes the hosted sampling-collection option under this feature's own options class.
     */
    public static class ProfilingOptions {
        /** The option of 014's ProfilingOptions, which the build keeps for profiling; unset, it is null. */
        public static final HostedOptionKey<Boolean> SamplingCollect = com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions.ConcealedOptions.SamplingCollect;
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return isSamplingActive();
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // Listing PGOFeature makes the build include and order it ahead of this feature.
        return List.of(PGOFeature.class);
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        // Registered during setup so that later lookups of CallStackFrameMethodInfo find
        // SamplingCallStackFrameMethodInfo, the class that the samples' readers take, including
        // the slow-path entry check.
        ImageSingletons.add(CallStackFrameMethodData.class, new PgoCallStackFrameMethodData());
        ImageSingletons.add(CallStackFrameMethodInfo.class, new SamplingCallStackFrameMethodInfo());
        // The samples' tree that the profile dump, the controller's reset and the singleton plugin
        // read; the safepoint sampler below makes it no async sampler.
        ImageSingletons.add(ProfilingJFRSampler.class, new ProfilingJFRSampler(false));
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        // Created before analysis, so the sampler singleton and its listener registration exist
        // before any code reachable from them is analyzed.
        SafepointProfilingSampler sampler = new SafepointProfilingSampler();
        ImageSingletons.add(ProfilingSampler.class, sampler);
        // The same object is registered a second time, as a thread listener, so it receives thread
        // lifecycle callbacks. The local variable only widens its type to ThreadListener.
        ThreadListener threadLifecycleListener = sampler;
        ThreadListenerSupport.get().register(threadLifecycleListener);
    }

    private static boolean usesSubstrateTruffleRuntime() {
        // Returns true only when truffle.UseFallbackRuntime is not set to true and
        // truffle.TruffleRuntime names exactly the Substrate Truffle runtime class. An unset
        // property or any other class name gives false. For example, UseFallbackRuntime=true gives
        // false whatever the runtime property holds.
        if (Boolean.getBoolean("truffle.UseFallbackRuntime") == false) {
            String property = System.getProperty("truffle.TruffleRuntime");
            if (property != null) {
                return property.equals("com.oracle.svm.truffle.api.SubstrateTruffleRuntime");
            }
        }
        return false;
    }

    @Fold
    public static boolean isSamplingActive() {
        // Because of @Fold, this is computed once at build time and becomes a constant in the
        // image. Boolean.TRUE.equals treats an unset (null) option value as false instead of
        // failing while unboxing.
        return com.oracle.svm.enterprise.hosted.profiling.features.ProfilingFeature.Options.ProfilingEnabled.getValue() && Boolean.TRUE.equals(ProfilingOptions.SamplingCollect.getValue()) &&
                        !DeoptimizationSupport.enabled() &&
                        !SubstrateUtil.isBuildingLibgraal() &&
                        !usesSubstrateTruffleRuntime() &&
                        !SubstrateOptions.useLLVMBackend();
    }
}
