package com.oracle.svm.enterprise.profiling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.core.sampler.ProfilingSampler;
import com.oracle.svm.core.sampler.SafepointProfilingSampler;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.enterprise.profiling.framework.SamplingData;

import jdk.graal.compiler.loop.phases.LoopSafepointEliminationPhase;
import jdk.graal.compiler.options.OptionKey;

/** Sampling is on only with profiling and --pgo-sampling both set; it then installs its sampler and method info. */
class SamplingProfilingFeatureTest {

    @AfterEach
    void clear() {
        ImageSingletons.clear();
    }

    /**
     * Returns the registered map, so options derived from the two flags can be read from it.
     */
    private static EconomicMap<OptionKey<?>, Object> options(boolean profiling, boolean sampling) {
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        com.oracle.svm.enterprise.hosted.profiling.features.ProfilingFeature.Options.ProfilingEnabled.update(values, profiling);
        ProfilingFeature.ProfilingOptions.SamplingCollect.update(values, sampling);
        // Clearing first lets one test call this several times, each call replacing the previous
        // values.
        ImageSingletons.clear();
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(values));
        return values;
    }

    @Test
    void samplingNeedsProfilingAndItsOption() {
        // Either flag on its own leaves sampling off.
        options(false, true);
        assertFalse(ProfilingFeature.isSamplingActive());
        options(true, false);
        assertFalse(ProfilingFeature.isSamplingActive());
        EconomicMap<OptionKey<?>, Object> values = options(true, true);
        assertTrue(ProfilingFeature.isSamplingActive());
        // Loops keep their safepoints, where the sampler takes its samples.
        assertFalse((Boolean) values.get(LoopSafepointEliminationPhase.Options.RemoveLoopSafepoints));

        ProfilingFeature feature = new ProfilingFeature();
        // These hooks get null, so with these options they must not touch their argument.
        feature.duringSetup(null);
        feature.beforeAnalysis(null);
        assertInstanceOf(SafepointProfilingSampler.class, ImageSingletons.lookup(ProfilingSampler.class));
    }

    @Test
    void theSamplesReadersTakeTheFrameInformationTheFeatureRegisters() {
        options(true, true);
        new ProfilingFeature().duringSetup(null);
        // 014's JFR sampler reads the frame information as this class, and so does 011's profile data
        assertInstanceOf(SamplingCallStackFrameMethodInfo.class, ImageSingletons.lookup(CallStackFrameMethodInfo.class));
        ProfilingData.toAnalysisMethodId();
        // The samples the sampler takes are the ones the profile dump reads: a sample of an empty
        // stack counts at the root of its tree.
        ProfilingJFRSampler.singleton().prefixTree().root().incValue();
        List<Long> counts = new ArrayList<>();
        new SamplingData().samples().topDown((context, count) -> counts.add(count));
        // The only count the dump sees is that root sample of 1.
        assertEquals(List.of(1L), counts);
        // The sampler's own reading of its samples has no context for the empty stack.
        assertEquals(Map.of(), ProfilingJFRSampler.singleton().getSamples());
    }
}
