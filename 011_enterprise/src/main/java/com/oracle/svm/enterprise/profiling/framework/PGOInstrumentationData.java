/*
 * PGO instrumentation data; it only passes its counter storage up to CommonInstrumentationData.
 */
package com.oracle.svm.enterprise.profiling.framework;

public class PGOInstrumentationData extends CommonInstrumentationData {
    public PGOInstrumentationData(InstrumentationData.Storage storage) {
        super(storage);
    }

}
