/*
 * Records where a profiling counter came from, as a string of method and bytecode index pairs plus
 * the counter's slot index, for display in the error report.
 */
package com.oracle.svm.enterprise.profiling.path;

public class ProfilingCounterInformation {
    private final String context;
    private final int index;

    public ProfilingCounterInformation(String methodBCIPairs, int index) {
        super();
        this.context = methodBCIPairs;
        this.index = index;
    }

    public String getContext() {
        return context;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "ProfilingCounterInformation[" +
                "context=" + context + ", " +
                "index=" + index + ']';
    }
}
