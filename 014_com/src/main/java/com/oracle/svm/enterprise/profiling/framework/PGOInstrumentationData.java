/*
 * Holds PGO instrumentation state over a storage and, only when object access instrumentation is
 * requested, an ObjectAccessInstrumentationData on that same storage.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

/**
 * Instrumentation data for PGO, optionally including object access instrumentation data.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.DisallowLayered.class)
public class PGOInstrumentationData extends CommonInstrumentationData {

    private final ObjectAccessInstrumentationData objectAccessInstrumentationData;

    public PGOInstrumentationData(InstrumentationData.Storage storage, boolean instrumentObjectAccessNodes) {
        super(storage);
        // Null when instrumentObjectAccessNodes is false, so callers of the getter must check for
        // null.
        this.objectAccessInstrumentationData = instrumentObjectAccessNodes ? new ObjectAccessInstrumentationData(storage) : null;
    }

    public ObjectAccessInstrumentationData objectAccessInstrumentationData() {
        return objectAccessInstrumentationData;
    }

    /**
     * Resets only the object access counter, if present, and does not call the superclass version.
     */
    @Override
    public void resetRuntimeState() {
        if (objectAccessInstrumentationData != null) {
            objectAccessInstrumentationData.resetRuntimeState();
        }
    }
}
