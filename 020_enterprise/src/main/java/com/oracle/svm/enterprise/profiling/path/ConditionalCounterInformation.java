package com.oracle.svm.enterprise.profiling.path;

/**
 * Holds information about a counter that additionally records the bci of a branch successor.
 */
public class ConditionalCounterInformation extends CounterInformation {
    private final int successorBci;

    /**
     * The context is the encoded call stack string, and the index is the absolute counter index.
     */
    public ConditionalCounterInformation(String context, int successorBci, int index) {
        super(context, index);
        this.successorBci = successorBci;
    }

    /**
     * @return Bci of the successor for this profiling counter.
     */
    public int getSuccessorBci() {
        return successorBci;
    }

    @Override
    public String toString() {
        // The context is printed under the label methodBCIPairs.
        return "ProfilingConditionalCounterInformation[" + "methodBCIPairs=" + getContext() + ", successorBci=" +
                        successorBci + ", " + "index=" + getIndex() + "]";
    }
}
