// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import com.oracle.graal.pointsto.meta.AnalysisField;
import jdk.vm.ci.code.BytecodePosition;

/** A store into a field. */
public class StoreFieldTypeFlow extends TypeFlow<BytecodePosition> {
    protected AnalysisField field;

    public AnalysisField field() {
        return field;
    }

    public static class StoreInstanceFieldTypeFlow extends StoreFieldTypeFlow {
    }

    public static class StoreStaticFieldTypeFlow extends StoreFieldTypeFlow {
    }
}
