// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.MissingRegistrationSupport;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.phases.InlineBeforeAnalysisPolicyUtils;
import com.oracle.svm.hosted.substitute.AnnotationSubstitutionProcessor;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;

/** The builder's host VM: the VM that hosts the analysis, as the builder sees it. */
public class SVMHost extends com.oracle.graal.pointsto.api.HostVM {
    /**
     * Unlike the builder's host, this stub drops every argument and keeps no options, loader or
     * class initialization support.
     */
    public SVMHost(OptionValues options, ImageClassLoader loader, ClassInitializationSupport classInitializationSupport, AnnotationSubstitutionProcessor annotationSubstitutions,
                    MissingRegistrationSupport missingRegistrationSupport) {
    }

    /** Optimizes a method's graph right after it is parsed; the analysis's own steps are its own. */
    protected void optimizeAfterParsing(BigBang bb, AnalysisMethod method, StructuredGraph graph) {
    }

    protected InlineBeforeAnalysisPolicyUtils getInlineBeforeAnalysisPolicyUtils() {
        return new InlineBeforeAnalysisPolicyUtils();
    }

    /** The support that simulates class initializers at build time. */
    public com.oracle.svm.hosted.classinitialization.SimulateClassInitializerSupport createSimulateClassInitializerSupport(com.oracle.graal.pointsto.meta.AnalysisMetaAccess metaAccess) {
        return new com.oracle.svm.hosted.classinitialization.SimulateClassInitializerSupport(metaAccess, this);
    }

    /** Whether the methods inlined into the method are recorded; the builder itself records none. */
    public boolean recordInlinedMethods(AnalysisMethod method) {
        return false;
    }

    /** The hub of the type in the image. */
    public com.oracle.svm.core.hub.DynamicHub dynamicHub(jdk.vm.ci.meta.ResolvedJavaType type) {
        return com.oracle.svm.core.hub.DynamicHub.fromClass(com.oracle.svm.util.OriginalClassProvider.getJavaClass(type));
    }
}
