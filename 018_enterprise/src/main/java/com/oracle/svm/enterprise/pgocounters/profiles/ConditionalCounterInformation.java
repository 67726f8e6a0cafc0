/*
 * Extends counter information with a successor bytecode index, so a counter tied to one outcome of
 * a conditional records which successor it counts; ofConditional is only a shorthand for the
 * constructor.
 */
package com.oracle.svm.enterprise.pgocounters.profiles;

public class ConditionalCounterInformation extends ProfilingCounterInformation {
    private final int successorBci;

    public ConditionalCounterInformation(String context, int successorBci, int index) {
        super(context, index);
        this.successorBci = successorBci;
    }

    static public ConditionalCounterInformation ofConditional(String context, int successorBci, int index) {
        return new ConditionalCounterInformation(context, successorBci, index);
    }

    public int getSuccessorBci() {
        return successorBci;
    }

    @Override
    public String toString() {
        // The inherited context is printed under the label methodBCIPairs.
        return "ConditionalCounterInformation[" + "methodBCIPairs=" +
                getContext() + ", successorBci=" + successorBci + ", index=" + getIndex() + "]";
    }

}
