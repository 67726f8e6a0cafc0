/*
 * Gives metadata elements an int id and a name, with shared defaults.
 */
package com.oracle.svm.enterprise.profiling.metadata.elements;

public interface Identifiable {

    int DEFAULT_ID = 0;
    String DEFAULT_NAME = "";

    int getId();

    String getName();
}
