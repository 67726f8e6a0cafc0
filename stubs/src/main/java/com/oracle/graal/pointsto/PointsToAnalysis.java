// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto;

import com.oracle.graal.pointsto.api.HostVM;
import com.oracle.graal.pointsto.flow.AllInstantiatedTypeFlow;
import com.oracle.graal.pointsto.flow.AllSynchronizedTypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;

import jdk.graal.compiler.options.OptionValues;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;

/** The points-to analysis: its options, universe, host and the flows shared by all methods. */
public class PointsToAnalysis extends BigBang {
    protected OptionValues options;
    protected AnalysisUniverse universe;
    protected HostVM hostVM;
    protected AllInstantiatedTypeFlow allInstantiatedTypeFlow;
    protected AllSynchronizedTypeFlow allSynchronizedTypeFlow;

    public PointsToAnalysis(OptionValues options, AnalysisUniverse universe, HostVM hostVM, com.oracle.graal.pointsto.meta.AnalysisMetaAccess metaAccess) {
        this.options = options;
        this.metaAccess = metaAccess;
        this.universe = universe;
        this.hostVM = hostVM;
    }

    public OptionValues getOptions() {
        return options;
    }

    public AnalysisUniverse getUniverse() {
        return universe;
    }

    public HostVM getHostVM() {
        return hostVM;
    }

    public AllInstantiatedTypeFlow getAllInstantiatedTypeFlow() {
        return allInstantiatedTypeFlow;
    }

    public AllSynchronizedTypeFlow getAllSynchronizedTypeFlow() {
        return allSynchronizedTypeFlow;
    }

    /**
     * Analyses the methods of the image's classes as far as the builder's start can: each method
     * gets its flows from its bytecode, and each call the graphs of the methods it reaches among
     * these classes.
     */
    public void analyze(java.util.Collection<com.oracle.graal.pointsto.meta.AnalysisType> classes) {
        allInstantiatedTypeFlow = new AllInstantiatedTypeFlow(metaAccess.lookupJavaType(Object.class));
        allSynchronizedTypeFlow = new AllSynchronizedTypeFlow();
        // This only builds and links flows; unlike the real analysis, it never propagates type
        // states through them.
        com.oracle.graal.pointsto.flow.MethodTypeFlowBuilder.buildFlows(this, classes);
    }

    /**
     * Never set in this stub, so getObjectType gives null; the real analysis gives the Object
     * type.
     */
    protected com.oracle.graal.pointsto.meta.AnalysisType objectType;
    protected jdk.vm.ci.meta.ConstantReflectionProvider constantReflectionProvider;
    protected AnalysisPolicy analysisPolicy = new AnalysisPolicy(false);

    public com.oracle.graal.pointsto.meta.AnalysisType getObjectType() {
        return objectType;
    }

    public jdk.vm.ci.meta.ConstantReflectionProvider getConstantReflectionProvider() {
        return constantReflectionProvider;
    }

    public AnalysisPolicy analysisPolicy() {
        return analysisPolicy;
    }

    /** How the analysis distinguishes the contexts of a method. */
    public static class AnalysisPolicy {
        private final boolean contextSensitive;

        public AnalysisPolicy(boolean contextSensitive) {
            this.contextSensitive = contextSensitive;
        }

        public boolean isContextSensitiveAnalysis() {
            return contextSensitive;
        }
    }
}
