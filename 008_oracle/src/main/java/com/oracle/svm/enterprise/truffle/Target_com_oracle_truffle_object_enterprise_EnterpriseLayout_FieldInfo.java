/*
 * Aliases the offset field of EnterpriseLayout.FieldInfo so the image builder recomputes it as an
 * atomic field updater offset, applied only under the EnterpriseLayoutCondition filter.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.annotate.Alias;
import com.oracle.svm.core.annotate.RecomputeFieldValue;
import com.oracle.svm.core.annotate.TargetClass;

@TargetClass(className = "com.oracle.truffle.object.enterprise.EnterpriseLayout", innerClass = "FieldInfo", onlyWith = TruffleLayoutFilters.EnterpriseLayoutCondition.class)
final class Target_com_oracle_truffle_object_enterprise_EnterpriseLayout_FieldInfo {

    @Alias @RecomputeFieldValue(kind = RecomputeFieldValue.Kind.AtomicFieldUpdaterOffset) private long offset;
}
