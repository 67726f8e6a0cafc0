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

    /** The methods the call tree of the analysis starts at: the roots that were registered. */
    public static Collection<AnalysisMethod> getCallTreeRoots(AnalysisUniverse arg0) {
        return arg0.getMethods().stream().filter(AnalysisMethod::isDirectRootMethod).toList();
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
