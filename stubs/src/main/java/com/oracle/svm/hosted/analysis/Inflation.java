// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.analysis;

/** The builder's points-to analysis. */
public class Inflation extends com.oracle.graal.pointsto.PointsToAnalysis {
    public Inflation(jdk.graal.compiler.options.OptionValues options, com.oracle.graal.pointsto.meta.AnalysisUniverse universe, com.oracle.graal.pointsto.api.HostVM hostVM,
                    com.oracle.graal.pointsto.meta.AnalysisMetaAccess metaAccess) {
        super(options, universe, hostVM, metaAccess);
    }
}
