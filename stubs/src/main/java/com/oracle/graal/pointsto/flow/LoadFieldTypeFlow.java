// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import com.oracle.graal.pointsto.meta.AnalysisField;
import jdk.vm.ci.code.BytecodePosition;

/** A load from a field. */
public class LoadFieldTypeFlow extends TypeFlow<BytecodePosition> {
    protected AnalysisField field;

    public AnalysisField field() {
        return field;
    }

    public static class LoadInstanceFieldTypeFlow extends LoadFieldTypeFlow {
    }

    public static class LoadStaticFieldTypeFlow extends LoadFieldTypeFlow {
    }
}
