/*
 * Web Image host that adds an enterprise pass over freshly parsed graphs and supplies enterprise
 * inline-before-analysis policy utilities. After the inherited post-parse optimizations run,
 * graphs of original methods are rewritten by StringFormatPhase when the IntrinsifyStringFormat
 * option is on.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.MissingRegistrationSupport;
import com.oracle.svm.enterprise.core.stringformat.StringFormatPhase;
import com.oracle.svm.enterprise.hosted.phases.EnterpriseInlineBeforeAnalysisPolicyUtils;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.phases.InlineBeforeAnalysisPolicyUtils;
import com.oracle.svm.hosted.substitute.AnnotationSubstitutionProcessor;
import com.oracle.svm.hosted.webimage.WebImageHost;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;

public class EnterpriseWebImageHost extends WebImageHost {
    public EnterpriseWebImageHost(OptionValues options, ImageClassLoader loader, ClassInitializationSupport classInitializationSupport, AnnotationSubstitutionProcessor annotationSubstitutions,
                    MissingRegistrationSupport missingRegistrationSupport) {
        super(options, loader, classInitializationSupport, annotationSubstitutions, missingRegistrationSupport);
    }

    @Override
    protected void optimizeAfterParsing(BigBang bb, AnalysisMethod method, StructuredGraph graph) {
        // The base optimizations run first, so StringFormatPhase sees their output.
        super.optimizeAfterParsing(bb, method, graph);
        // Graphs of methods that are not original methods are left as the base class produced
        // them.
        if (method.isOriginalMethod()) {
            // The option is read through getValue with no arguments, not from the options passed
            // to the constructor.
            if (StringFormatPhase.StringFormatOptions.IntrinsifyStringFormat.getValue()) {
                new StringFormatPhase().apply(graph, bb.getProviders(method));
            }
        }
    }

    @Override
    protected InlineBeforeAnalysisPolicyUtils getInlineBeforeAnalysisPolicyUtils() {
        // Each call returns a new EnterpriseInlineBeforeAnalysisPolicyUtils.
        return new EnterpriseInlineBeforeAnalysisPolicyUtils();
    }
}
