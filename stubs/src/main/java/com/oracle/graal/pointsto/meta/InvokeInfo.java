// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

/** An invoke that the analysis found in a method, with the method it calls and the callees it may reach. */
public interface InvokeInfo {
    AnalysisMethod getTargetMethod();

    Iterable<AnalysisMethod> getAllCallees();
}
