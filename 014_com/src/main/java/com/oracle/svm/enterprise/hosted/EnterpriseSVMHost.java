/*
 * Extends the hosting VM used during image analysis with enterprise graph work and policies. After
 * the base post-parse optimizations, original methods may get two extra outlining phases, each
 * gated by its own option. Inlining before analysis uses an enterprise policy, and class
 * initializer simulation uses an enterprise support class whose decoder can fold array copies.
 * Inlined methods are recorded whenever the interpreter or ML call graph labeling needs them.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.MissingRegistrationSupport;
import com.oracle.svm.core.interpreter.InterpreterSupport;
import com.oracle.svm.enterprise.core.OutlineAllocationsPhase;
import com.oracle.svm.enterprise.core.sboutlining.SBOutliningFeature;
import com.oracle.svm.enterprise.core.sboutlining.SBOutliningPhase;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.phases.EnterpriseInlineBeforeAnalysisPolicyUtils;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerSupport;
import com.oracle.svm.hosted.phases.InlineBeforeAnalysisPolicyUtils;
import com.oracle.svm.hosted.substitute.AnnotationSubstitutionProcessor;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;

public class EnterpriseSVMHost extends SVMHost {

    public EnterpriseSVMHost(OptionValues options, ImageClassLoader loader, ClassInitializationSupport classInitializationSupport,
                    AnnotationSubstitutionProcessor annotationSubstitutions, MissingRegistrationSupport missingRegistrationSupport) {
        super(options, loader, classInitializationSupport, annotationSubstitutions, missingRegistrationSupport);
    }

    @Override
    protected void optimizeAfterParsing(BigBang bb, AnalysisMethod method, StructuredGraph graph) {
        // Base optimizations run first, so the extra phases see the graph as the base host leaves
        // it.
        super.optimizeAfterParsing(bb, method, graph);

        // Only original methods get the extra phases; all other methods keep the base result.
        if (method.isOriginalMethod()) {
            if (SBOutliningFeature.outlineSBSequences()) {
                new SBOutliningPhase().apply(graph, bb.getProviders(method));
            }
            if (OutlineAllocationsPhase.Options.OutlineAllocations.getValue()) {
                new OutlineAllocationsPhase().apply(graph, bb.getProviders(method));
            }
        }
    }

    /**
     * Supplies the enterprise policy used when inlining before analysis.
     */
    protected InlineBeforeAnalysisPolicyUtils getInlineBeforeAnalysisPolicyUtils() {
        return new EnterpriseInlineBeforeAnalysisPolicyUtils();
    }

    /**
     * Returns a new support instance on each call, bound to this host and the given meta access.
     */
    public SimulateClassInitializerSupport createSimulateClassInitializerSupport(AnalysisMetaAccess aMetaAccess) {
        return new EnterpriseSimulateClassInitializerSupport(aMetaAccess, this);
    }

    @Override
    public boolean recordInlinedMethods(AnalysisMethod method) {
        // The interpreter and ML call graph labeling each force recording for every method; only
        // when both are off does the base decision apply.
        if (InterpreterSupport.isEnabled()) {
            return true;
        }
        if (ProfileInferenceFeature.shouldLabelMLCallGraphFeatures()) {
            return true;
        }
        return super.recordInlinedMethods(method);
    }
}
