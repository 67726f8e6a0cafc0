// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import com.oracle.graal.pointsto.meta.AnalysisField;

/** All values stored into a field. */
public class FieldSinkTypeFlow extends TypeFlow<AnalysisField> {
}
