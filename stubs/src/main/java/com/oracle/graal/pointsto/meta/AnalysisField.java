// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import com.oracle.graal.pointsto.flow.FieldTypeFlow;

import jdk.vm.ci.meta.ResolvedJavaField;

/** A field as the analysis sees it, with its flows. */
public interface AnalysisField extends ResolvedJavaField {
    int getId();

    FieldTypeFlow getStaticFieldFlow();

    FieldTypeFlow getInstanceFieldFlow();

    public interface AnalysisFieldObserver {
    }
}
