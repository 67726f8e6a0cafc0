// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.typestate;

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

    public Stream<AnalysisObject> objectsStream() {
        return objects.stream();
    }
}
