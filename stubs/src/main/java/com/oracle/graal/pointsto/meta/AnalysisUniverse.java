// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import com.oracle.graal.pointsto.BigBang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import jdk.vm.ci.meta.ResolvedJavaField;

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

    public BigBang getBigbang() {
        return null;
    }

    public static Object getCallTreeRoots(AnalysisUniverse arg0) {
        return null;
    }

    public Object hostVM() {
        return null;
    }

    protected final List<AnalysisType> types = new ArrayList<>();

    public List<AnalysisType> getTypes() {
        return types;
    }
    public AnalysisField lookup(ResolvedJavaField arg0) { return null; }

    private com.oracle.graal.pointsto.heap.ImageHeapScanner heapScanner;

    public com.oracle.graal.pointsto.heap.ImageHeapScanner getHeapScanner() {
        return heapScanner;
    }
}
