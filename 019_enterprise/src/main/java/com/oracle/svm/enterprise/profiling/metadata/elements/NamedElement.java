/*
 * Exposes an integer id and a name, with defaults of 0 and empty.
 */
package com.oracle.svm.enterprise.profiling.metadata.elements;

public interface NamedElement {

    int DEFAULT_ID = 0;
    String DEFAULT_NAME = "";

    int getId();

    String getName();

}
