// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.typestate;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.oracle.graal.pointsto.flow.context.object.AnalysisObject;

/** The objects a flow may hold, and whether it may hold null. */
public class TypeState {
    protected boolean canBeNull;
    protected final List<AnalysisObject> objects = new ArrayList<>();

    public boolean canBeNull() {
        return canBeNull;
    }

    /** Whether the state stands for any object (the older analysis's unknown state). */
    protected boolean unknown;

    public boolean isUnknown() {
        return unknown;
    }

    public Stream<AnalysisObject> objectsStream() {
        return objects.stream();
    }

    public boolean isPrimitive() {
        return false;
    }

    /**
     * Always null here; the analysis's own state gives the types of its objects.
     */
    public Iterable<AnalysisType> types(BigBang arg0) {
        return null;
    }
}
