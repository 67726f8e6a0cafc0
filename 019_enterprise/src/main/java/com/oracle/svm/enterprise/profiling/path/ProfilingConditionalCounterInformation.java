/*
 * Counter origin for a conditional profile slot, adding the successor bytecode index that the
 * phase takes from the ProfileIndexNode value.
 */
package com.oracle.svm.enterprise.profiling.path;

public class ProfilingConditionalCounterInformation extends ProfilingCounterInformation {
    /**
     * Stays 0 in the placeholder entry seeded under key -2.
     */
    private final int successorBci;

    public ProfilingConditionalCounterInformation(String methodBCIPairs, int successorBci, int index) {
        super(methodBCIPairs, index);
        this.successorBci = successorBci;
    }

    public int getSuccessorBci() {
        return successorBci;
    }

    @Override
    public String toString() {
        return "ProfilingConditionalCounterInformation[" +
                "methodBCIPairs=" + getContext() + ", " +
                "successorBci=" + successorBci + ", " +
                "index=" + getIndex() + ']';
    }
}
