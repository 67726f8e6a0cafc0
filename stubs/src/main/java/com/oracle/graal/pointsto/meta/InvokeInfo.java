// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

/** An invoke that the analysis found in a method, with the method it calls and the callees it may reach. */
public interface InvokeInfo {
    AnalysisMethod getTargetMethod();

    /** The call site: the calling method and the bytecode index of the call (its line, through the method's line table). */
    jdk.vm.ci.code.BytecodePosition getPosition();

    Iterable<AnalysisMethod> getAllCallees();
}
