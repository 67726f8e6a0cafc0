package com.oracle.svm.enterprise.profiling.metadata.elements;

/**
 * Element that has an {@link #getId() id} and a {@link #getName() name}.
 * */
public interface Element {
    /**
     * Defaults used by no-argument constructors: id zero and an empty name.
     */
    int DEFAULT_VALUE = 0;
    String EMPTY_NAME = "";

    int getId();

    String getName();
}
