// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** All methods and fields the analysis knows. */
public class AnalysisUniverse {
    protected final List<AnalysisMethod> methods = new ArrayList<>();
    protected final List<AnalysisField> fields = new ArrayList<>();

    public Collection<AnalysisMethod> getMethods() {
        return methods;
    }

    public Collection<AnalysisField> getFields() {
        return fields;
    }
}
