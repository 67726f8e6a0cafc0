/*
 * Hosted VM hooks that add graph phases and policies to the image build. After the base
 * post-parsing optimization, original methods can run through string-format intrinsification, SB
 * outlining and allocation outlining, in that order, each switched by its own option.
 * Inline-before-analysis uses InlineRequiredPolicy. Class-initializer simulation uses
 * EnterpriseInitializerSupport and therefore the array-copy folding decoder. Inlined methods are
 * always recorded while the interpreter is enabled.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.MissingRegistrationSupport;
import com.oracle.svm.core.interpreter.InterpreterSupport;
import com.oracle.svm.enterprise.core.OutlineAllocationsPhase;
import com.oracle.svm.enterprise.core.sboutlining.SBOutliningPhase;
import com.oracle.svm.enterprise.core.sboutlining.SBOutliningSupport;
import com.oracle.svm.enterprise.core.stringformat.StringFormatPhase;
import com.oracle.svm.enterprise.hosted.phases.InlineRequiredPolicy;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerSupport;
import com.oracle.svm.hosted.phases.InlineBeforeAnalysisPolicyUtils;
import com.oracle.svm.hosted.substitute.AnnotationSubstitutionProcessor;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;

public class EnterpriseSVMHost extends SVMHost {

    public EnterpriseSVMHost(OptionValues options, ImageClassLoader loader, ClassInitializationSupport classInitializationSupport, AnnotationSubstitutionProcessor annotationSubstitutions,
                    MissingRegistrationSupport missingRegistrationSupport) {
        super(options, loader, classInitializationSupport, annotationSubstitutions, missingRegistrationSupport);
    }

    @Override
    protected void optimizeAfterParsing(BigBang bb, AnalysisMethod method, StructuredGraph graph) {
        // The base optimizations run first, so the extra phases work on a graph those
        // optimizations have already processed.
        super.optimizeAfterParsing(bb, method, graph);

        /* The additional phases are applied only to original methods. */
        if (method.isOriginalMethod()) {
            // Each phase gets the providers for this method and changes the graph in place; the
            // order of these checks is the order in which the phases run.
            if (StringFormatPhase.StringFormatOptions.IntrinsifyStringFormat.getValue()) {
                new StringFormatPhase().apply(graph, bb.getProviders(method));
            }
            if (SBOutliningSupport.isEnabled()) {
                new SBOutliningPhase().apply(graph, bb.getProviders(method));
            }

            if (OutlineAllocationsPhase.Options.OutlineAllocations.getValue()) {
                new OutlineAllocationsPhase().apply(graph, bb.getProviders(method));
            }
        }
    }

    @Override
    protected InlineBeforeAnalysisPolicyUtils getInlineBeforeAnalysisPolicyUtils() {
        return new InlineRequiredPolicy();
    }

    @Override
    public SimulateClassInitializerSupport createSimulateClassInitializerSupport(AnalysisMetaAccess metaAccess) {
        // Passes this host along to the support; its graph decoder is the one that folds array
        // copies.
        return new EnterpriseInitializerSupport(metaAccess, this);
    }

    @Override
    public boolean recordInlinedMethods(AnalysisMethod method) {
        if (InterpreterSupport.isEnabled()) {
            /* With the interpreter enabled, inlined methods are always recorded. */
            return true;
        }
        // Without the interpreter, the base decision applies.
        return super.recordInlinedMethods(method);
    }
}
