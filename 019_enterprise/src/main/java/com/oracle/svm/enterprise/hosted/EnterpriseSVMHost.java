/*
 * After each method graph is parsed for analysis, this runs the base optimizations and then, for
 * original methods only, up to three graph phases, each switched on by its own option. It also
 * hands out an enterprise inlining policy for inlining before analysis, again only for original
 * methods.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.phases.InlineBeforeAnalysisPolicy;
import com.oracle.svm.common.meta.MultiMethod;
import com.oracle.svm.enterprise.core.OutlineAllocationsPhase;
import com.oracle.svm.enterprise.core.sboutlining.SBOutliningConfig;
import com.oracle.svm.enterprise.core.sboutlining.SBOutliningPhase;
import com.oracle.svm.enterprise.core.stringformat.StringFormatPhase;
import com.oracle.svm.enterprise.hosted.phases.BeforeAnalysisInlinePolicy;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.substitute.UnsafeAutomaticSubstitutionProcessor;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;
import org.graalvm.nativeimage.Platform;

public class EnterpriseSVMHost extends SVMHost {

    public EnterpriseSVMHost(OptionValues options, ClassLoader classLoader, ClassInitializationSupport classInitializationSupport, UnsafeAutomaticSubstitutionProcessor automaticSubstitutions, Platform platform) {
        super(options, classLoader, classInitializationSupport, automaticSubstitutions, platform);
    }

    @Override
    protected void optimizeAfterParsing(BigBang bb, AnalysisMethod method, StructuredGraph graph) {
        // The base optimizations run first, so the added phases see the graph the base already
        // optimized; the three phases then run in a fixed order: string format, then SB outlining,
        // then allocation outlining.
        super.optimizeAfterParsing(bb, method, graph);

        // Other multi-method variants of a method keep only the base optimizations.
        if (method.isOriginalMethod()) {
            if (StringFormatPhase.Options.IntrinsifyStringFormat.getValue()) {
                new StringFormatPhase().apply(graph, bb.getProviders(method));
            }

            if (SBOutliningConfig.isEnabled()) {
                new SBOutliningPhase().apply(graph, bb.getProviders(method));
            }

            if (OutlineAllocationsPhase.Options.OutlineAllocations.getValue()) {
                new OutlineAllocationsPhase().apply(graph, bb.getProviders(method));
            }
        }
    }

    /**
     * Created once when the host is built and returned for every original method, so all of them
     * share this one policy instance.
     */
    private final InlineBeforeAnalysisPolicy<?> inlinePolicy = new BeforeAnalysisInlinePolicy(this);

    public InlineBeforeAnalysisPolicy<?> inlineBeforeAnalysisPolicy(MultiMethod.MultiMethodKey multiMethodKey) {
        if (multiMethodKey == MultiMethod.ORIGINAL_METHOD) {
            return inlinePolicy;
        } else {
            // Every key other than the original method gets no inlining before analysis.
            return InlineBeforeAnalysisPolicy.NO_INLINING;
        }
    }
}
