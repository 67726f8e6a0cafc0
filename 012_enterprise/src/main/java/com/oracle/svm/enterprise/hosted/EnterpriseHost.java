/*
 * This host adds four kinds of behavior to the native image host. It runs extra graph phases after
 * parsing and supplies an alternative inline-before-analysis policy. It creates class-initializer
 * simulation support whose decoder folds constant array copies. It records inlined methods in more
 * cases. Each override either calls super and then adds behavior, or returns a replacement object
 * that the base host uses in place of its own.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.MissingRegistrationSupport;
import com.oracle.svm.core.interpreter.InterpreterSupport;
import com.oracle.svm.enterprise.core.OutlineAllocationsPhase;
import com.oracle.svm.enterprise.core.sboutlining.SBOutliningPhase;
import com.oracle.svm.enterprise.core.sboutlining.SbOutliningSupport;
import com.oracle.svm.enterprise.core.stringformat.StringFormatPhase;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.phases.EnterpriseInlinePolicyUtils;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerSupport;
import com.oracle.svm.hosted.phases.InlineBeforeAnalysisPolicyUtils;
import com.oracle.svm.hosted.substitute.AnnotationSubstitutionProcessor;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;

public class EnterpriseHost extends SVMHost {

    public EnterpriseHost(OptionValues options, ImageClassLoader loader, ClassInitializationSupport classInitializationSupport,
                    AnnotationSubstitutionProcessor annotationSubstitutionProcessor, MissingRegistrationSupport missingRegistrationSupport) {
        super(options, loader, classInitializationSupport, annotationSubstitutionProcessor, missingRegistrationSupport);
    }

    @Override
    protected void optimizeAfterParsing(BigBang bb, AnalysisMethod method, StructuredGraph graph) {
        // The base optimizations run first. The extra phases apply only to original methods, each
        // gated by its own option, in this order: string format, outlining, then allocation
        // outlining. Each phase sees the graph as the phases before it left it.
        super.optimizeAfterParsing(bb, method, graph);
        if (method.isOriginalMethod()) {
            if (StringFormatPhase.StringFormatOptions.IntrinsifyStringFormat.getValue()) {
                new StringFormatPhase().apply(graph, bb.getProviders(method));
            }
            if (SbOutliningSupport.isOutliningEnabled()) {
                new SBOutliningPhase().apply(graph, bb.getProviders(method));
            }
            if (OutlineAllocationsPhase.OutlineAllocationsOptions.OutlineAllocations.getValue()) {
                new OutlineAllocationsPhase().apply(graph, bb.getProviders(method));
            }
        }
    }

    @Override
    protected InlineBeforeAnalysisPolicyUtils getInlineBeforeAnalysisPolicyUtils() {
        return new EnterpriseInlinePolicyUtils();
    }

    @Override
    public SimulateClassInitializerSupport createSimulateClassInitializerSupport(AnalysisMetaAccess analysisMetaAccess) {
        // Passing this host lets the support build ArrayCopyFoldingDecoder instances for every
        // simulated class initializer.
        return new EnterpriseSimulateClassInitializerSupport(analysisMetaAccess, this);
    }

    @Override
    public boolean recordInlinedMethods(AnalysisMethod method) {
        // Recording is forced on when interpreter support is enabled or ML call-graph features are
        // being labeled. Otherwise the superclass decides for the given method.
        if (InterpreterSupport.isEnabled()) {
            return true;
        }
        if (ProfileInferenceFeature.shouldLabelMLCallGraphFeatures()) {
            return true;
        }
        return super.recordInlinedMethods(method);
    }
}
