// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import com.oracle.graal.pointsto.flow.context.object.AnalysisObject;
import com.oracle.graal.pointsto.meta.AnalysisField;

/** The values of a field, of one object or static. */
public class FieldTypeFlow extends TypeFlow<AnalysisField> {
    protected AnalysisObject object;

    public FieldTypeFlow(AnalysisField field) {
        this.source = field;
    }

    public AnalysisObject object() {
        return object;
    }
}
