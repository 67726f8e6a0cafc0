// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

public class ReferenceInternals {

    public static Object getReferentFieldOffset() {
        return null;
    }

    public static Object getReferent(Object arg0) {
        return null;
    }

    /** The field of Reference that holds the referent. */
    public static jdk.vm.ci.meta.ResolvedJavaField getReferentField(jdk.vm.ci.meta.MetaAccessProvider metaAccess) {
        for (jdk.vm.ci.meta.ResolvedJavaField field : metaAccess.lookupJavaType(java.lang.ref.Reference.class).getInstanceFields(false)) {
            if (field.getName().equals("referent")) {
                return field;
            }
        }
        throw new IllegalStateException("Reference has no referent field");
    }
}
